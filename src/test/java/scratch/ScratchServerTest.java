package scratch;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.testing.AppHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchServerTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void paths() throws Exception {
        app.login("lin@example.com");
        HttpHelper http = app.get(HttpHelper.class);
        Map<String, Object> p = new HashMap<>();
        p.put("type", "SITE");
        System.out.println("AVAIL " + http.get("subscription/available", p));
        p.put("c", "科技");
        System.out.println("AVAIL c " + http.get("subscription/available", p));
        p.clear(); p.put("q", "数码");
        System.out.println("SEARCH " + http.get("subscription/search", p));
        p.clear(); p.put("id", "s4");
        System.out.println("PREVIEW " + http.get("subscription/preview", p));
        http.post("subscription/add", p);
        p.clear(); p.put("ids[]", java.util.Arrays.asList("s4", "s2", "s9", "s1"));
        http.post("subscription/reorder", p);
        System.out.println("SUBS " + http.get("subscription", p));
        p.clear(); p.put("fn", "旅行"); p.put("pv", "PUBLIC");
        System.out.println("NEW '" + http.postAsString("/collection/folder/new", p) + "'");
        System.out.println("NEW again '" + http.postAsString("/collection/folder/new", p) + "'");
        // raw form with a leading slash, not through HttpHelper
        HttpURLConnection c = (HttpURLConnection) new URL(app.server().address() + "collection/folder/update").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Cookie", http.getCookie());
        c.getOutputStream().write("fn=%E6%97%85%E8%A1%8C&newName=abc&pv=PRIVATE".getBytes());
        System.out.println("RAW " + c.getResponseCode() + " " + new String((c.getErrorStream()!=null?c.getErrorStream():c.getInputStream()).readAllBytes(), "UTF-8") + " " + app.server().address());
        p.clear(); p.put("sn", "林小夕");
        System.out.println("FOLDERS " + http.get("collection/folders", p));
        p.clear(); p.put("sn", "林小夕");
        System.out.println("ITEMS all " + http.get("collection/items", p));
        app.login("zhou@example.com");
        p.clear(); p.put("sn", "林小夕");
        System.out.println("FOLDERS other " + http.get("collection/folders", p));
    }
}
