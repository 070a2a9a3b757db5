/*
 * Runs one Dart-side call against a set-up MainActivity. start() sends it on the engine's
 * messenger, with channel, method and JSON arguments taken from system properties, then idles the
 * main looper. It then prints the reply and each call native code made toward Dart, grouped by
 * channel. toJava supplies the converted arguments.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltalin.shopkeeper.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The start: launches MainActivity in Robolectric, the Android host, then plays the Dart side for
 * one method call given by the properties channel, method and args (JSON). Prints the reply and
 * what native code sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // An empty or unset args property sends null; otherwise the JSON is parsed, so
        // -Dargs='{"ids":[1,2]}' arrives as a map holding a list.
        String args = System.getProperty("args", "");
        BinaryMessenger.Reply reply = dart.send(System.getProperty("channel", "com.jaltalin.shopkeeper/native"),
                System.getProperty("method", "getCompileDate"), args.isEmpty() ? null : toJava(new JSONTokener(args).nextValue()));
        // Without draining the looper, work posted during the call would not yet show in the reply
        // or in invokedOnDart.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reply: " + reply);
        dart.invokedOnDart().forEach((channel, calls) -> calls.forEach(call -> System.out.println("to Dart on " + channel + ": " + call)));
    }

    /**
     * Works recursively: objects become HashMaps and arrays ArrayLists, JSONObject.NULL becomes
     * null, and strings, numbers and booleans pass through unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (String key : (Iterable<String>) object::keys) {
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
