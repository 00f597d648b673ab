package com.tapsdk.billboard.model;

import static com.tapsdk.billboard.BillboardTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.stub.BillboardServer;
import com.tds.common.entities.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BillboardDataModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test gets its own model.
     */
    private final BillboardDataModel model = new BillboardDataModel();
    private BillboardServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, because tests change its read marks.
        server = BillboardTestSupport.startServer(BillboardTestSupport.DATA_FILE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesPatternConfigsAndCachesTheWholeOne() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        PatternAllConfig all = await(model.getAllPatternDetail(context, "client-1", "device-1", "token-1"));
        // Idle so the cache write has run before getCache is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(server.url() + "/files/billboard-icon.png", all.getNavigateCloseImgUrl());
        // The data file's repeat_count is 2.
        assertEquals(2, all.getMarqueeConfig().repeatCount);
        assertEquals(MarqueeConfig.Position.BOTTOM, PatternAllConfig.getCache(context).getMarqueeConfig().horizontal.position);

        MarqueeConfig marquee = await(model.getMarqueePatternDetail("client-1", "device-1", "token-1"));
        assertEquals(0xffffe082, marquee.defaultTextColor);
        assertEquals(server.url() + "/files/billboard-font.ttf", marquee.customFont);
    }

    @Test
    public void serverWithoutPatternGivesNull() throws Throwable {
        // Stop the shared server before starting one on the copy without "pattern".
        server.stop();
        server = BillboardTestSupport.startServerWithoutPattern(folder.getRoot());

        assertNull(await(model.getAllPatternDetail(RuntimeEnvironment.getApplication(), "client-1", "device-1", "token-1")));
        assertNull(await(model.getMarqueePatternDetail("client-1", "device-1", "token-1")));
    }

    @Test
    public void unreadItemsFollowDimensionsAndReadMarks() throws Throwable {
        Set<Pair<String, String>> beta = new HashSet<>(Collections.singleton(new Pair<>("channel", "beta")));
        // With the "beta" channel, 7 joins 3. Without dimensions, only 3 is unread. Ids come in
        // ascending order.
        assertEquals(Arrays.asList(3, 7), unreadIds(beta, "device-1"));
        assertEquals(Collections.singletonList(3), unreadIds(new HashSet<>(), "device-1"));
        // The "navigate" template has its own unread list, which is only 12.
        assertEquals(Collections.singletonList(12), ids(await(model.queryUnreadItemAsync("client-1", "device-1", beta, "navigate", "token-1"))));

        await(model.submitMarqueeReadingRecord("client-1", "device-1", Arrays.asList(3, 7), "token-1"));
        // Read marks are kept per device: device-2 below still sees both.
        assertEquals(new HashSet<>(Arrays.asList(3, 7)), server.readIds("device-1"));
        assertEquals(Collections.emptyList(), unreadIds(beta, "device-1"));
        assertEquals(Arrays.asList(3, 7), unreadIds(beta, "device-2"));

        // Clears device-1's read marks, so both come back as unread.
        await(model.submitMarqueeUnReading("client-1", "device-1", "token-1"));
        assertEquals(Arrays.asList(3, 7), unreadIds(beta, "device-1"));
    }

    @Test
    public void detailsComeAsMarqueesInTheAskedLanguage() throws Throwable {
        // Mixed templates come back in the order of the asked ids.
        ListResponseBean<Announcement> zh = await(model.queryUnreadDetailsAsync("client-1", "device-1", Arrays.asList(3, 12), "token-1", "zh"));
        assertTrue(zh.success);
        assertTrue(zh.dataList.get(0) instanceof Marquee);
        assertEquals(3, zh.dataList.get(0).id);
        assertEquals("周末双倍奖励", zh.dataList.get(0).content);
        // only marquee entries become Marquee
        assertEquals("navigate", zh.dataList.get(1).template);
        assertTrue(!(zh.dataList.get(1) instanceof Marquee));

        // a language the data lacks falls back to its first one
        assertEquals("Double rewards all weekend", await(model.queryUnreadDetailsAsync("client-1", "device-1", Collections.singletonList(3), "token-1", "fr")).dataList.get(0).content);
    }

    @Test
    public void emptyIdListsFailWithoutARequest() {
        // An empty list and a null list both fail the same way.
        expectInvalidIds(model.queryUnreadDetailsAsync("client-1", "device-1", new ArrayList<>(), "token-1", "en"));
        expectInvalidIds(model.submitMarqueeReadingRecord("client-1", "device-1", null, "token-1"));
    }

    private void expectInvalidIds(com.tds.common.reactor.Observable<?> observable) {
        try {
            await(observable);
            fail();
        } catch (Throwable e) {
            // The exact message is checked.
            assertEquals("invalid params ids", e.getMessage());
        }
    }

    private List<Integer> unreadIds(Set<Pair<String, String>> dimensions, String uuid) throws Throwable {
        return ids(await(model.queryUnreadItemAsync("client-1", uuid, dimensions, "marquee", "token-1")));
    }

    private static List<Integer> ids(ListResponseBean<UnreadItem> response) {
        List<Integer> ids = new ArrayList<>();
        for (UnreadItem item : response.dataList) {
            ids.add(item.id);
        }
        return ids;
    }
}
