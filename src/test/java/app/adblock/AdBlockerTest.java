/*
 * Exercises AdBlocker under Robolectric by building a blocker over two filter files in a temporary
 * folder, feeding it filter lines and checking its block decisions and element-hiding CSS for
 * given request and page addresses. The tests cover network filter syntax and options, exception
 * precedence, saving custom filters so a second blocker loaded from the same files decides alike,
 * and a subscription fetched from a local HTTP server. Each query runs after create(), which has
 * already called load().
 */
package app.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebResourceRequest;

import app.adblock.rule.Rule;
import app.lib.adblock.update.RuleUpdater;

import com.pelvevan.adblock.Screens;
import com.pelvevan.data.settings.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdBlockerTest {
    /**
     * The requesting page; its host differs from every filter domain, so the "$third-party" and
     * "$domain" checks below treat it as foreign.
     */
    private static final String PAGE = "https://news.example.com/article";

    /**
     * A new root per test keeps filter files from leaking between tests, while two create() calls
     * in one test share the same files.
     */
    @org.junit.Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AdBlocker create() {
        // Both files sit under "filters/" in the temporary root, so a second blocker made in the
        // same test reads what the first one wrote.
        AdBlocker blocker = AdBlocker.create(RuntimeEnvironment.getApplication(),
                new File(folder.getRoot(), "filters/custom.txt").getPath(),
                new File(folder.getRoot(), "filters/subscribed.txt").getPath(), true);
        blocker.load();
        return blocker;
    }

    private static void addAll(AdBlocker blocker, String... filters) {
        for (String filter : filters) {
            blocker.addCustomRule(filter);
        }
    }

    @Test
    public void blockingFilterBlocksMatchingUrlsAndExceptionWins() {
        AdBlocker blocker = create();
        // The "@@" exception covers only the "/allowed/" path, and the test expects it to beat the
        // block filter there.
        addAll(blocker, "||ads.example.net^", "@@||ads.example.net/allowed/");

        assertTrue(blocker.shouldBlockUrl("https://ads.example.net/banner.js", PAGE));
        // "||" matches the named domain and its subdomains, such as cdn.ads.example.net, but not
        // badads.example.net, which only ends in the same text, nor the domain appearing in a
        // path.
        assertTrue(blocker.shouldBlockUrl("http://cdn.ads.example.net/x", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://badads.example.net/banner.js", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://example.net/ads.example.net", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://ads.example.net/allowed/x.js", PAGE));
    }

    @Test
    public void patternSyntaxAndOptions() {
        AdBlocker blocker = create();
        addAll(blocker, "! a comment", "/banner/*/img^", "|http://start.example.org/", ".swf|",
                "||track.example.org^$third-party", "||img.example.org^$image", "||w.example.org^$domain=a.com|~b.a.com",
                "||opt.example.org^$popup");

        assertTrue(blocker.shouldBlockUrl("https://x.org/banner/123/img?q", PAGE));
        // "^" accepts "?" as a separator but not a letter, so ".../img?q" matches and ".../imgs"
        // does not.
        assertFalse(blocker.shouldBlockUrl("https://x.org/banner/123/imgs", PAGE));
        assertTrue(blocker.shouldBlockUrl("http://start.example.org/x", PAGE));
        // The leading "|" anchors at the start of the URL, so the same text inside a query does
        // not match.
        assertFalse(blocker.shouldBlockUrl("https://x.org/?http://start.example.org/", PAGE));
        assertTrue(blocker.shouldBlockUrl("https://x.org/a.swf", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://x.org/a.swf?x", PAGE));
        assertTrue(blocker.shouldBlockUrl("https://track.example.org/p", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://track.example.org/p", "https://www.example.org/"));
        assertTrue(blocker.shouldBlockUrl("https://img.example.org/a.png", PAGE));
        // With only a URL to go on, the test expects ".png" to count as an image and ".js" not to.
        assertFalse(blocker.shouldBlockUrl("https://img.example.org/a.js", PAGE));
        assertTrue(blocker.shouldBlockUrl("https://w.example.org/", "https://www.a.com/"));
        // "~b.a.com" excludes that subdomain from a.com, and the PAGE host lies outside the list
        // entirely.
        assertFalse(blocker.shouldBlockUrl("https://w.example.org/", "https://b.a.com/"));
        assertFalse(blocker.shouldBlockUrl("https://w.example.org/", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://opt.example.org/", PAGE));
        assertFalse(blocker.shouldBlockUrl("https://x.org/! a comment", PAGE));
        assertTrue(blocker.shouldBlock(request("https://img.example.org/pic", false, "image/webp,*/*"), PAGE));
        assertFalse(blocker.shouldBlock(request("https://img.example.org/pic", false, "*/*"), PAGE));
        assertFalse(blocker.shouldBlock(request("http://start.example.org/", true, "text/html"), PAGE));
    }

    private static WebResourceRequest request(String url, boolean mainFrame, String accept) {
        return Screens.request(url, mainFrame, false, Collections.singletonMap("Accept", accept));
    }

    @Test
    public void elementHidingGivesTheCssOfItsDomain() {
        AdBlocker blocker = create();
        // The "#@#" exception removes ".ad" on other.org, and the "#?#" selector is expected to
        // stay out of the display-none CSS.
        addAll(blocker, "##.ad", "example.com,~shop.example.com##.side", "other.org#@#.ad", "example.com#?#.x:-abp-has(a)");

        // Matching selectors are joined in the order added into one rule; "~shop.example.com"
        // drops ".side" on that host.
        assertEquals(".ad,.side{display: none !important}", blocker.getDisplayNoneCss("https://www.example.com/"));
        assertEquals(".ad{display: none !important}", blocker.getDisplayNoneCss("https://shop.example.com/"));
        // When no selector remains, the result is null rather than an empty rule.
        assertNull(blocker.getDisplayNoneCss("https://other.org/"));
        blocker.setElementHidingEnabled(false);
        assertNull(blocker.getDisplayNoneCss("https://www.example.com/"));
    }

    @Test
    public void customFiltersSavedAndLoadedBackDecideTheSame() {
        AdBlocker blocker = create();
        addAll(blocker, "||one.example.net^", "||two.example.net^", "@@||one.example.net/ok");
        blocker.removeCustomRule("||two.example.net^");

        AdBlocker loaded = create();
        // Only the remaining custom lines are saved, in the order added and joined by "\n".
        assertEquals("||one.example.net^\n@@||one.example.net/ok", loaded.toJson().optString("custom"));
        assertTrue(loaded.shouldBlockUrl("https://one.example.net/x", PAGE));
        assertFalse(loaded.shouldBlockUrl("https://one.example.net/ok", PAGE));
        assertFalse(loaded.shouldBlockUrl("https://two.example.net/x", PAGE));
    }

    @Test
    public void subscriptionUpdatedOverHttpLoadsItsRules() throws Exception {
        // One network filter and one element-hiding filter after the header and the title comment,
        // so the expected rule count is 2.
        byte[] list = "[Adblock Plus 2.0]\n! Title: Test list\n||served.example.net^\nexample.com##.banner\n"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(list);
            }
        });
        server.start();
        try {
            AdBlocker blocker = create();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(blocker.importJson("{\"subscribed\": \"" + url + "/list.txt\"}"));
            List<Rule> rules = blocker.getSubscriptions();
            Rule rule = rules.get(0);
            // A path with no server context fails, so download returns false.
            assertFalse(RuleUpdater.download(url + "/missing.txt", rule.getPath()));
            assertTrue(RuleUpdater.download(rule.getUrl(), rule.getPath()));
            RuleUpdater.update(rule);
            assertEquals("Test list", rule.getTitle());
            assertEquals(2, rule.getRuleCount());
            // Downloading and updating alone leave decisions unchanged; only saveRules followed by
            // load puts the new rules in force.
            assertFalse(blocker.shouldBlockUrl("https://served.example.net/a", PAGE));

            blocker.saveRules(rules);
            blocker.load();
            assertTrue(blocker.shouldBlockUrl("https://served.example.net/a", PAGE));
            assertEquals(".banner{display: none !important}", blocker.getDisplayNoneCss("https://example.com/"));
            AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
            assertEquals(2, config.getAdblockRuleCount());
            // The config records the rule count and the list file's modification time as the
            // update time.
            assertEquals(new File(rule.getPath()).lastModified(), config.getAdblockUpdateTime());
            // A fresh blocker reading the same files still sees the title.
            assertEquals("Test list", create().getSubscriptions().get(0).getTitle());
        } finally {
            server.stop(0);
        }
    }
}
