/*
 * Writes cos URLs and a domain map through DomainStore into the MMKV instance
 * dynamic_domain_mmkv_id, then reads them back through a new store. It then opens the store with
 * the constructor flag set to true. It checks that the saved domains are gone, that SDK_VERSION is
 * written and that no refresh error is marked.
 */
package app.brilador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galleza.common.brilador.DomainStore;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainStoreTest {
    @Test
    public void keepsDomainsWithTheirMd5UntilTheEnvironmentChanges() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // Cleared first, so values left by an earlier test cannot satisfy the reads below.
        MMKV.mmkvWithID("dynamic_domain_mmkv_id").clearAll();
        DomainStore store = new DomainStore(app, false);
        store.saveCosUrls(Arrays.asList("https://a.test/x", "https://b.test/y"));
        Map<String, String> domains = new LinkedHashMap<>();
        domains.put("App", "https://app.test");
        // A blank value is dropped: the stored JSON holds only App, and org.json escapes each
        // slash.
        domains.put("Blank", " ");
        store.saveDomains(domains);

        MMKV kv = new DomainStore(app, false).getMmkv();
        // The URLs are joined into one string with a comma and a space.
        assertEquals("https://a.test/x, https://b.test/y", kv.getString("cos_urls", null));
        String json = kv.getString("domains_json_key", null);
        assertEquals("{\"App\":\"https:\\/\\/app.test\"}", json);
        assertEquals(store.md5(json), kv.getString("domains_md5_key", null));
        // The checksum is 32 upper-case hex digits, the width of an MD5 digest.
        assertTrue(store.md5(json).matches("[0-9A-F]{32}"));

        kv = new DomainStore(app, true).getMmkv();
        assertNull(kv.getString("domains_json_key", null));
        assertEquals("2.1.0-alpha12", kv.getString("SDK_VERSION", null));
        assertFalse(new DomainStore(app, true).hasReportedRefreshError());
    }
}
