/*
 * Builds a tree of tag nodes from markup and writes it out as ESC/POS bytes. Parse consumes the
 * shared StringBuffer from the front, and each node takes its opening tag, its children and its
 * closing tag. getBytes then walks the tree. Before each text, QR or BASE64 child, it rewrites the
 * format commands of every ancestor from the root down, so formatting set by a nested tag does not
 * carry past it. A static table, built by the first node created, maps single tag letters to
 * commands.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Esc格式节点
 */
@SuppressWarnings("ALL")
public class EscNode {
    /**
     * 标签字符对应的格式指令
     */
    static Hashtable<String, byte[]> Commands = null;
    /**
     * 节点名称
     */
    public String NodeName = "";
    /**
     * 子节点
     */
    public ArrayList<EscNode> Children = new ArrayList<>();
    /**
     * 父节点
     */
    public EscNode Parent;
    /**
     * 所属打印机基类
     */
    public Printer_Base mPrinter;
    /**
     * 忽略打印机空字符串
     */
    public boolean IgnoreBlank;

    /**
     * 构造器
     * @param parent 父节点
     * @param printer 对应的打印机基类
     */
    EscNode(EscNode parent, Printer_Base printer) {
        mPrinter = printer;
        Parent = parent;
        // The table is filled only once and shared by all nodes. Keys are single upper-case
        // letters matched case-sensitively, so a tag letter with no entry writes nothing.
        if (Commands == null) {
            Commands = new Hashtable<>();
            Commands.put("B", CommandBuilder.bold(true));
            Commands.put("C", CommandBuilder.textAlign(1));
            Commands.put("R", CommandBuilder.textAlign(2));
            Commands.put("A", CommandBuilder.fontSize(2));
            Commands.put("L", CommandBuilder.fontSizeSetHeight(1));
            Commands.put("T", CommandBuilder.fontSize(4));
        }
    }

    /**
     * 写入标签对应的格式指令
     * @param buffer 字节输出流
     */
    void getTagBytes(ByteArrayOutput buffer) {
        // These tags are handled by getBytes itself and carry no formatting.
        if (NodeName.equalsIgnoreCase("br") || NodeName.equalsIgnoreCase("CUT") || NodeName.equalsIgnoreCase("QR")) {
            return;
        }
        // A root node first resets to left alignment, normal size and no bold, so each chain
        // written from the root starts from a known state.
        if (Parent == null) {
            buffer.write(CommandBuilder.textAlign(0));
            buffer.write(CommandBuilder.fontSize(1));
            buffer.write(CommandBuilder.bold(false));
        }
        // Each letter of the tag name adds its own command, so a tag named "BC" writes bold and
        // then center alignment.
        for (int i = 0; i < this.NodeName.length(); i++) {
            String name = NodeName.substring(i, i + 1);
            byte[] cmd = Commands.get(name);
            if (cmd != null) {
                buffer.write(cmd);
            }
        }
    }

    /**
     * 推送字节数据到输出流
     * @param buffer 字节输出流
     */
    public void getBytes(ByteArrayOutput buffer) {
        if (NodeName.equalsIgnoreCase("br")) {
            buffer.write('\n');
        } else if (NodeName.equalsIgnoreCase("CUT")) {
            // A cut always starts on a fresh line. The newline is added only if the previous
            // output did not already end with one.
            if (!buffer.LastIsLF) {
                buffer.write('\n');
            }
            byte[] data = CommandBuilder.feedPaperCutPartial();
            buffer.write(data);
        } else if (NodeName.equalsIgnoreCase("QR") || NodeName.equalsIgnoreCase("BASE64")) {
            // Only the first child is printed; any further children are ignored.
            if (Children.size() > 0) {
                if (!buffer.LastIsLF) {
                    buffer.write('\n');
                }
                Children.get(0).getBytes(buffer);
            }
        } else {
            for (EscNode child : Children) {
                // For example, in <C>a<B>b</B>c</C>, "a" gets reset plus center, "b" gets reset,
                // center and bold, and "c" gets reset plus center again, so bold ends with its
                // tag.
                if (child instanceof EscTextNode || child.NodeName.equalsIgnoreCase("QR") || child.NodeName.equalsIgnoreCase("BASE64")) {
                    ArrayList<EscNode> links = new ArrayList<>();
                    EscNode parent = this;
                    while (parent != null) {
                        links.add(0, parent);
                        parent = parent.Parent;
                    }
                    // The chain is ordered root first, so the root's reset comes before the
                    // letters of the inner tags. Every ancestor is also given this node's
                    // IgnoreBlank value.
                    for (EscNode p : links) {
                        p.IgnoreBlank = this.IgnoreBlank;
                        p.getTagBytes(buffer);
                    }
                }
                child.IgnoreBlank = IgnoreBlank;
                child.getBytes(buffer);
            }
        }
    }

    /**
     * 解析字符串
     * @param content 字符串缓冲区
     */
    public void Parse(StringBuffer content) {
        // Each pass consumes input from the front of the shared buffer, so the text a caller sees
        // afterwards starts just after this node's closing tag.
        while (content.length() > 0) {
            char _char = content.charAt(0);
            if (_char == '<') {
                // A lone '<' at the end of the input is dropped like a closing tag.
                if (content.length() == 1 || content.charAt(1) == '/') {
                    // This removes "</" and then deletes characters up to and including '>'. The
                    // tag name inside is not checked against this node's name.
                    content.delete(0, 2);
                    while (_char != '>' && content.length() > 0) {
                        _char = content.charAt(0);
                        content.deleteCharAt(0);
                    }
                    break;
                } else if (this.NodeName.length() != 0 || this.Children.size() != 0) {
                    EscNode strEle = new EscNode(this, mPrinter);
                    this.Children.add(strEle);
                    strEle.Parse(content);
                } else {
                    // This reads the tag name up to '>' and then drops the '>'.
                    content.deleteCharAt(0);
                    _char = content.charAt(0);
                    while (_char != '>' && content.length() > 1) {
                        this.NodeName += _char;
                        content.deleteCharAt(0);
                        _char = content.charAt(0);
                    }
                    content.deleteCharAt(0);
                    // BR and CUT have no closing tag, so the node ends at its opening tag. In
                    // "<B>a<BR>b</B>", parsing continues in B after the BR.
                    if (this.NodeName.equalsIgnoreCase("BR") || this.NodeName.equalsIgnoreCase("CUT")) {
                        break;
                    }
                }
            } else {
                EscTextNode textEle = new EscTextNode(this, mPrinter);
                this.Children.add(textEle);
                textEle.Parse(content);
            }
        }
    }
}
