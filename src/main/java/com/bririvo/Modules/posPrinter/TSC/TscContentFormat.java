/*
 * Turns a label markup string into TSC label command bytes in three ways. FormatTag lays the tags
 * out as Android views and prints the rendered view as one bitmap. FormatTag2 emits each tag as a
 * native text or bitmap command. Format treats the content as lines separated by BR and cut
 * markers. Each method writes the same header of size, gap, direction, reference, tear and clear
 * commands, appends content, ends with a print command and converts the command list to bytes; the
 * first two parse with Document and ignore element names they do not handle.
 */
package com.bririvo.Modules.posPrinter.TSC;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvo.Modules.posPrinter.Helper;
import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.bririvo.Modules.posPrinter.TSC.Format.Document;
import com.bririvo.Modules.posPrinter.TSC.Format.Element;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.BITMAP_MODE;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.DIRECTION;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.EEC;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.FONTTYPE;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.MIRROR;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand.ROTATION;
import com.bririvo.Modules.posPrinter.TSC.LabelUtils.ENABLE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TscContentFormat {
    /**
     * Measures with no size limits and lays the view out at that measured size, so the bitmap is
     * as large as the content needs. The returned bitmap belongs to the view's drawing cache
     * rather than being a separate copy.
     */
    public static Bitmap convertViewToBitmap(View view){
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * The cache settings must be in place before convertViewToBitmap builds the cache. The white
     * cache background fills any area that no child draws on.
     */
    public static Bitmap viewSaveToImage(View view) {
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheBackgroundColor(Color.WHITE);
        // 把一个View转换成图片
        return convertViewToBitmap(view);
    }

    /**
     * Lays the parsed elements out in a view and prints the rendered view as a single bitmap.
     */
    public static byte[] FormatTag(int tagWidth,int tagHeight, int gap,String content) {

        Document doc = new Document(content);

        // Header commands must come before any content, and addCls clears the image buffer before
        // drawing starts.
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(tagWidth, tagHeight);
        tsc.addGap(gap);
        tsc.addDirection(DIRECTION.FORWARD, MIRROR.NORMAL);
        tsc.addReference(0, 0);
        tsc.addTear(ENABLE.ON);
        tsc.addCls();
        // Label dimensions are multiplied by 7.5 to get layout pixels, so a 40 x 30 label gives
        // 300 x 225. w is also the width given to centered text boxes.
        double w = tagWidth * 7.5;
        double h = tagHeight * 7.5;
        RelativeLayout layout = new RelativeLayout(PosPrinterModule.staticContext);
        layout.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int)w,(int)h);
        layout.setLayoutParams(layoutParams);
        for(Element ele : doc.Elements) {
            if (ele.Name.equals("text")) {
                String size = ele.getAttr("size");
                // size is a text size in pixels and defaults to 20. Like left and top it goes
                // through Integer.parseInt, so a non-integer value throws NumberFormatException
                // out of FormatTag.
                if(size==null) size="20";

                String left = ele.getAttr("left");
                if(left==null) left="0";
                String top = ele.getAttr("top");
                if(top==null) top="0";

                String strCenter = ele.getAttr("center");
                String rotate = ele.getAttr("rotate");
                if(rotate == null) rotate="0";
                String bold = ele.getAttr("bold");


                TextView text = new TextView(PosPrinterModule.staticContext);
                RelativeLayout.LayoutParams lp =null;
                // A center value of "true" or "1" stretches the box to the full layout width and
                // centers the text inside it, so left then only shifts the box. Any other value
                // keeps a wrap-content box.
                if(strCenter!=null && (strCenter.equals("true") || strCenter.equals("1"))){
                    lp = new RelativeLayout.LayoutParams((int)w,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    text.setGravity(Gravity.CENTER);
                }else{
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                }
                lp.setMargins(Integer.parseInt(left),Integer.parseInt(top), 0, 0);
                text.setLayoutParams(lp);
                text.setTextColor(Color.BLACK);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(size));
                if (bold != null && (bold.equals("true") || bold.equals("1"))) {
                    text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                // Rotation is applied only when the value is not "0" and may be a decimal. The
                // view turns about its center.
                if(!rotate.equals("0"))
                    text.setRotation(Float.parseFloat(rotate));

                text.setText(ele.Text);
                layout.addView(text);
            } else if (ele.Name.equals("img")) {
                String left = ele.getAttr("left");
                if(left==null) left="0";
                String top = ele.getAttr("top");
                if(top==null) top="0";
                String rotate = ele.getAttr("rotate");
                if(rotate == null) rotate="0";

                try {
                    Bitmap bitmapOld = Helper.string2Bitmap(ele.Text);
                    Bitmap bitmap = Helper.toGrayScale(bitmapOld);
                    // The decoded original is recycled as soon as the grayscale copy exists.
                    bitmapOld.recycle();
                    ImageView imgView = new ImageView(PosPrinterModule.staticContext);

                    if(!rotate.equals("0"))
                        imgView.setRotation(Float.parseFloat(rotate));

                    layout.addView(imgView);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(Integer.parseInt(left),Integer.parseInt(top), 0, 0);
                    imgView.setLayoutParams(lp);
                    imgView.setImageBitmap(bitmap);

                }catch(Exception e){
                    // an image that cannot be decoded is skipped
                }

            }
            else if (ele.Name.equals("qr")) {
                String left = ele.getAttr("left");
                if(left==null) left="0";
                String top = ele.getAttr("top");
                if(top==null) top="0";
                String width = ele.getAttr("width");
                // QR codes are square: width, which defaults to 150 pixels, sets both sides, and
                // the element text is the encoded content. This branch has no try block, so a
                // non-numeric width throws out of FormatTag.
                if(width==null) width="150";
                String rotate = ele.getAttr("rotate");
                if(rotate == null) rotate="0";

                Bitmap bitmap = Helper.createQRImage(ele.Text, Integer.parseInt(width), Integer.parseInt(width), null);

                ImageView imgView = new ImageView(PosPrinterModule.staticContext);
                if(!rotate.equals("0"))
                    imgView.setRotation(Float.parseFloat(rotate));
                layout.addView(imgView);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(Integer.parseInt(left),Integer.parseInt(top), 0, 0);
                imgView.setLayoutParams(lp);
                imgView.setImageBitmap(bitmap);
            }
        }

        // Rendering waits until every child has been added, because the root is measured from its
        // children. The result is placed at x = 10, y = 10 with its own width.
        Bitmap bitmap = viewSaveToImage(layout);
        tsc.addBitmap(10, 10, BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);

        // The bitmap is the layout's drawing cache, so the cache is destroyed only after addBitmap
        // has received it.
        layout.destroyDrawingCache();
        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }


    /**
     * Prints the parsed elements as native TSC text and bitmap commands.
     */
    public static byte[] FormatTag2(int tagWidth,int tagHeight, int gap,String content) {

        // Uses the same parse and header as FormatTag, but each element becomes its own printer
        // command instead of part of a rendered view.
        Document doc = new Document(content);

        LabelCommand tsc = new LabelCommand();
        tsc.addSize(tagWidth, tagHeight);
        tsc.addGap(gap);
        tsc.addDirection(DIRECTION.FORWARD, MIRROR.NORMAL);
        tsc.addReference(0, 0);
        tsc.addTear(ENABLE.ON);
        tsc.addCls();

        for(Element ele : doc.Elements) {
            if (ele.Name.equals("text")) {
                String size = ele.getAttr("size");
                // Here size is a font multiplier, defaulting to "1", that is passed as both the
                // horizontal and vertical scale. It is parsed as a double only to scale x.
                if(size==null) size="1";

                String left = ele.getAttr("left");
                if(left==null) left="0";
                String top = ele.getAttr("top");
                if(top==null) top="0";


                int x = Integer.parseInt(left);
                int y = Integer.parseInt(top);
                double numSize = Double.parseDouble(size);


                // For a multiplier above 1, x is divided by it and truncated to int by the
                // compound assignment. For example, left="101" with size="2" gives x = 50. y is
                // never scaled.
                if(numSize>1){
                    x /= numSize;
                }

                // Text uses the simplified Chinese font with no rotation. The rotate, center and
                // bold attributes are not read here.
                tsc.addText(x, y, FONTTYPE.SIMPLIFIED_CHINESE, ROTATION.ROTATION_0, size,
                        size,
                        ele.Text);
            } else if (ele.Name.equals("img")) {
                String left = ele.getAttr("left");
                if(left==null) left="0";
                String top = ele.getAttr("top");
                if(top==null) top="0";


                int x = Integer.parseInt(left);
                int y = Integer.parseInt(top);

                // Unlike FormatTag, the image is neither converted to grayscale nor scaled, and no
                // exception is caught here.
                Bitmap bitmap = Helper.string2Bitmap(ele.Text);
                tsc.addBitmap(x, y, BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);
                // The bitmap is recycled right after addBitmap, so that command must already hold
                // what it needs from it.
                bitmap.recycle();
            }
        }

        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }

    /**
     * Stacks lines down the label instead of placing tag elements. Each line starts at x = 20, and
     * the first is at y = 20.
     */
    public static byte[] Format(int tagWidth,int tagHeight, int gap,String content){
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(tagWidth, tagHeight);
        tsc.addGap(gap);
        tsc.addDirection(DIRECTION.FORWARD, MIRROR.NORMAL);
        tsc.addReference(0, 0);
        tsc.addTear(ENABLE.ON);
        tsc.addCls();

        // A text or QR line advances y by step + 10 = 30; an image line advances by its height +
        // 10.
        int step=20;
        int starty=20;
        // split into lines at <BR> / <cut>, then strip the remaining tags from each line
        Pattern p = Pattern.compile("(\\<BR\\>)|(\\<br\\>)|(\\<cut\\>)|(\\<CUT\\>)");
        // Only these four spellings split lines. Pattern.split drops trailing empty strings, so a
        // final BR adds no line, while two BR markers in a row yield an empty text line that still
        // advances 30.
        String[] result = p.split(content);
        // Removes bare opening and closing tags such as QR or /BASE64 in angle brackets. A tag
        // containing spaces or attributes does not match and stays in the printed text.
        p = Pattern.compile("(\\<(\\w)+\\>)|(\\<\\/(\\w)+\\>)");
        for(int i=0;i<result.length;i++){
            int height=step+10;
            String con = result[i];
            int left=20;
            int top=starty;
            boolean isQR=false;
            boolean isBitmap=false;
            // Markers are detected before the tags are stripped and only in upper case. A line
            // holding both markers is treated as QR.
            isQR = con.contains("<QR>");
            isBitmap = con.contains("<BASE64>");
            Matcher m = p.matcher(con);
            con = m.replaceAll("");

            if(isQR){
                // The QR cell width scales with label height as (int)(5 * tagHeight / 30.0), so
                // height 30 gives 5 and height 40 gives 6. The line still advances only 30,
                // whatever the code's real height.
                tsc.addQRCode(left, top, EEC.LEVEL_L, (int)(5*(tagHeight/30.0)), ROTATION.ROTATION_0, con);
            }else if(isBitmap){
                // Images wider than tagWidth * 7.5 pixels (300 for a width of 40) are scaled down
                // keeping the aspect ratio, so 600 x 200 becomes 300 x 100. Narrower images keep
                // their size.
                int width = (int)(tagWidth*7.5);
                Bitmap bitmap = Helper.string2Bitmap(con);
                if(bitmap.getWidth()>width){
                    int dstHeight = (int) ((double)bitmap.getHeight() * width / bitmap.getWidth());
                    Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, width, dstHeight, true);

                    bitmap.recycle();
                    bitmap = newbitmap;
                }
                height = bitmap.getHeight()+10;
                // Images are placed at x = 10, not at the text margin of 20.
                tsc.addBitmap(10, top, BITMAP_MODE.OVERWRITE, bitmap.getWidth(),
                        bitmap);
            }else{
                // Plain lines print at font multiplier 1 in both directions.
                tsc.addText(left, top, FONTTYPE.SIMPLIFIED_CHINESE, ROTATION.ROTATION_0, "1", "1",
                        con);
            }
            starty += height;
        }
        tsc.addPrint(1, 1);
        return LabelUtils.ByteTo_byte(tsc.getCommand());
    }
}
