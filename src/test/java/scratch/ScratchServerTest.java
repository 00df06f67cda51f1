package scratch;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.testing.AppHarness;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchServerTest {
    @Rule public final AppHarness app = new AppHarness();

    @Test
    public void smoke() throws Exception {
        HttpHelper h = app.get(HttpHelper.class);
        Map<String,Object> p = new HashMap<>();
        p.put("deviceId", "dev1");
        System.out.println(h.post("authenticate", p));
        System.out.println(h.getCookie());
        System.out.println(h.get("subscription", new HashMap<String,Object>()));
        p.clear(); p.put("sid", "s1"); p.put("pageMark", 1);
        System.out.println(h.get("reader/get", p));
        p.clear(); p.put("refresh", true);
        System.out.println(h.get("reader/get", p));
        p.clear(); p.put("v", "1.0");
        System.out.println(h.get("android/update", p));
        p.clear(); p.put("toFolder", "待读"); p.put("obItemIds[]", "a3");
        System.out.println(h.post("collection/item/add", p));
        p.clear(); p.put("fn", "待读");
        System.out.println(h.get("collection/items", p));
        app.login("lin@example.com");
        System.out.println(h.get("message/notification/unread/count", new HashMap<String,Object>()));
        System.out.println(h.get("collection/items", p));
    }
}
