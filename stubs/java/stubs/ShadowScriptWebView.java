package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plain stand-in for the WebView's script engine, which Robolectric does not run: every script
 * that the app evaluates in the page is kept, in order, and handed to an optional listener.
 */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static volatile Consumer<String> listener;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        Consumer<String> current = listener;
        if (current != null) current.accept(script);
    }
}
