package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. On Robolectric's application it creates the web view
 * and the module, calls jsmethod_<call> with the JSON params given (or @file), waits for the answer
 * and prints it as JSON. It runs only when asked for:
 * mvn -q test -Dtest=PosPrinterExample -Dcall=print -Dparams='{"taskList":[{"printerAddr":"127.0.0.1","content":"hello"}]}'
 */
@RunWith(RobolectricTestRunner.class)
public class PosPrinterExample {

    /** A module as the host creates it, with the runtime permissions the user has granted. */
    public static PosPrinterModule createModule() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return new PosPrinterModule(new UZWebView(app));
    }

    /**
     * Calls jsmethod_name as the page's JavaScript does, runs thenDo (if any) and waits for the
     * answer, running the main looper meanwhile: {ret, err} as JSON text, one of them null.
     */
    public static String[] call(PosPrinterModule module, String name, String params, Runnable thenDo) throws Exception {
        final String[] answer = new String[2];
        final CountDownLatch answered = new CountDownLatch(1);
        UZModuleContext context = new UZModuleContext(new JSONObject(params), RuntimeEnvironment.getApplication(),
                (ret, err) -> {
                    answer[0] = ret;
                    answer[1] = err;
                    answered.countDown();
                });
        PosPrinterModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        if (thenDo != null)
            thenDo.run();
        for (int i = 0; !answered.await(20, TimeUnit.MILLISECONDS); i++) {
            if (i > 3000)
                throw new AssertionError(name + " did not answer");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void run() throws Exception {
        String params = System.getProperty("params", "{}");
        if (params.startsWith("@"))
            params = new String(Files.readAllBytes(Paths.get(params.substring(1))), "UTF-8");
        String[] answer = call(createModule(), System.getProperty("call"), params, null);
        System.out.println(answer[1] == null ? answer[0] : answer[1]);
    }
}
