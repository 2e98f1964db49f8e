package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: plays the uni-app runtime's part for this plug-in, under Robolectric as the device. It
 * reads dcloud_uniplugins.json, creates the named modules on a host page, grants the manifest's
 * permissions as the device's user would, calls the JS methods given in -Dcalls (a JSON array of
 * [module, method, options]; [\"user\", \"press\", text] presses a control on the open screen),
 * opens each screen a module starts, hands activity results back, and prints what it sees.
 * Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private final Map<String, String> classes = new LinkedHashMap<>();
    private final Map<String, WXModule> modules = new LinkedHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            for (Object group : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    classes.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
                }
            }
        }
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object item : JSON.parseArray(System.getProperty("calls", "[]"))) {
            JSONArray call = (JSONArray) item;
            if ("user".equals(call.getString(0))) {
                press(call.getString(2));
            } else {
                call(call.getString(0), call.getString(1), call.getJSONObject(2));
            }
            follow();
        }
    }

    private void call(String name, String methodName, JSONObject options) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            module = (WXModule) Class.forName(classes.get(name)).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = new WXSDKInstance(host);
            modules.put(name, module);
        }
        System.out.println("call " + name + "." + methodName + " " + options);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)) {
                JSCallback callback = data -> System.out.println(
                        "callback " + name + "." + methodName + " " + JSON.toJSONString(data));
                if (method.getParameterCount() == 2) {
                    method.invoke(module, options, callback);
                } else {
                    method.invoke(module, options);
                }
                return;
            }
        }
        System.out.println("no JS method " + methodName);
    }

    /** Opens the screens the modules started; one started for a result runs until it finishes. */
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        idle();
        close();
        // Every screen started in the app, with -1 as the request code of one not started for a result.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent intent = started.intent;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("screen opened " + type.getSimpleName() + " " + intent.getExtras());
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        System.out.println("screen shows " + texts(screen.getWindow().getDecorView(), new ArrayList<>()));
        if (started.requestCode >= 0) {
            long end = System.currentTimeMillis() + 20000;
            while (!screen.isFinishing() && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            int code = shadowOf(screen).getResultCode();
            Intent data = shadowOf(screen).getResultIntent();
            System.out.println("screen closed with result " + code);
            close();
            for (WXModule module : modules.values()) {
                module.onActivityResult(started.requestCode, code, data);
            }
        }
    }

    /** Takes a screen that has finished through pause, stop and destroy, as the device does. */
    private void close() {
        if (controller != null && screen.isFinishing()) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void press(String text) throws Exception {
        View control = find(screen.getWindow().getDecorView(), text);
        System.out.println("user presses " + text + (control == null ? ": not on the screen" : ""));
        if (control != null) {
            control.performClick();
        }
    }

    /** Runs the main looper a task at a time: a spinning animation never lets idle() end. */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
