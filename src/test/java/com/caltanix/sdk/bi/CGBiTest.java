/*
 * Checks CGBi on the game screen that SdkTestBase starts. Events traced offline are kept in the
 * database by tag and in order, then uploaded per tag once the network returns. A network drop
 * during upload keeps only the rows not yet handed on, and a session end needs a started session.
 * reset() puts static state back through reflection after each test, and storedEvents() reads the
 * stored rows back as event names.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.biException.UnRunSessionStartExcption;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class CGBiTest extends SdkTestBase {
    /** Drops the database helper and BI queue a test made, and goes back online. */
    @After
    public void reset() throws Exception {
        set(CGDBInstance.class, null, "instance", null);
        set(CGBi.class, CGBi.getInstance(), "eventQueue", null);
        set(CGBi.class, CGBi.getInstance(), "DBRemove", null);
        set(BaseModule.class, CGBi.getInstance(), "moduleInitialized", false);
        // Both offline switches are static, and the tests change them, so they are turned back
        // here.
        ContextConstantUtils.setIsOffLineMode(false);
        SystemUtil.isNetWorkAvailable = true;
    }

    /**
     * Writes a declared field, private ones included; the target is null for static fields such as
     * CGDBInstance.instance.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Names come back in the order getAllBiBeansByTag returns the rows; a row whose bi_json lacks
     * an "event" string throws JSONException.
     */
    private static List<String> storedEvents(String tag) throws Exception {
        List<String> events = new ArrayList<>();
        for (BiBean bean : CGDBInstance.getInstance().getAllBiBeansByTag(tag)) {
            events.add(new JSONObject(bean.getBi_json()).getString("event"));
        }
        return events;
    }

    @Test
    public void offlineEventsAreStoredInOrderAndUploadedWhenTheNetworkReturns() throws Exception {
        // Also called at the start, so state left by an earlier test class cannot change the
        // result.
        reset();
        Map<String, List<String>> received = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free loopback port, which the log_agent_url below uses.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bi", exchange -> {
            List<String> events = new ArrayList<>();
            // One JSON object per body line; event names are kept in line order.
            try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8")) {
                while (body.hasNextLine()) {
                    events.add(JSON.parseObject(body.nextLine()).getString("event"));
                }
            }
            // Keyed by the first query parameter, so "tag=game_custom&..." is stored under
            // tag=game_custom.
            received.put(exchange.getRequestURI().getQuery().split("&")[0], events);
            // -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ContextConstantUtils.setCurrentActivity(activity);
            ContextConstantUtils.setIsOffLineMode(true);
            // With both switches off, traceEvent stores instead of sending.
            SystemUtil.isNetWorkAvailable = false;
            CGBi.getInstance().initialize(new JSONObject().put("bi_app_tag", "game").put("bi_app_key", "key")
                    .put("data_version", "2.0").put("log_agent_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/bi"));

            CGBi.getInstance().traceEvent("level_up", new JSONObject().put("level", 3));
            CGBi.getInstance().traceEvent("payment", new JSONObject().put("amount", "0.99"));
            CGBi.getInstance().traceEvent("quest_done", new JSONObject());
            // payment is kept under core and the other two under custom, in the order traced.
            assertEquals(List.of("level_up", "quest_done"), storedEvents("custom"));
            assertEquals(List.of("payment"), storedEvents("core"));

            LocalStorageUtils.save(activity, "created_ts", "{\"created_ts\":\"1700000000000\",\"fpid\":\"u1\"}");
            SystemUtil.isNetWorkAvailable = true;
            CGBi.getInstance().netWorkConnection(true);
            // Polls for up to 250 × 20 ms, five seconds, until both tags have arrived.
            for (int i = 0; i < 250 && received.size() < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(List.of("level_up", "quest_done"), received.get("tag=game_custom"));
            assertEquals(List.of("payment"), received.get("tag=game_core"));
            // Uploaded custom rows are removed from the database.
            assertEquals(List.of(), storedEvents("custom"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNetworkDropKeepsOnlyTheUnsentOfflineRows() throws Exception {
        ContextConstantUtils.setCurrentActivity(activity);
        ContextConstantUtils.setIsOffLineMode(true);
        // 45 core rows, e0 to e44, with fpid u1, the same fpid saved with created_ts below.
        for (int i = 0; i < 45; i++) {
            BiBean bean = new BiBean();
            bean.setBiJson("{\"event\":\"e" + i + "\",\"properties\":{}}");
            bean.setTimeStamp(System.currentTimeMillis());
            bean.setTag("core");
            bean.setFpid("u1");
            CGDBInstance.getInstance().addBiBean(bean);
        }
        LocalStorageUtils.save(activity, "created_ts", "{\"created_ts\":\"1700000000000\",\"fpid\":\"u1\"}");
        List<Integer> sent = new CopyOnWriteArrayList<>();
        // The network drops right after the first package of 20 is handed to the queue.
        set(CGBi.class, CGBi.getInstance(), "eventQueue", new BiEventQueue("game", "key", "2.0", "http://127.0.0.1:9/bi", 1) {
            @Override
            public synchronized void add(EventTag tag, String data, int count) {
                sent.add(count);
                SystemUtil.isNetWorkAvailable = false;
            }
        });
        SystemUtil.isNetWorkAvailable = true;
        CGBi.getInstance().netWorkConnection(true);
        // Waits up to five seconds for the core row count to move from 45.
        for (int i = 0; i < 250 && storedEvents("core").size() == 45; i++) {
            Thread.sleep(20);
        }
        // Only e0 to e19 were handed on, so e20 to e44 must remain, in order.
        assertEquals(List.of(20), sent);
        List<String> unsent = new ArrayList<>();
        for (int i = 20; i < 45; i++) {
            unsent.add("e" + i);
        }
        assertEquals(unsent, storedEvents("core"));
    }

    @Test
    public void sessionEndNeedsAStartedSession() {
        ContextConstantUtils.setCurrentActivity(activity);
        CGBi.setIsSessionStarted(false);
        CGSDKBiSession.clearSessionId();
        // With no session started, constructing the session-end event throws.
        assertThrows(UnRunSessionStartExcption.class, BiKpiSessionEndEvent::new);

        CGBi.startGameServer();
        String sessionId = CGSDKBiSession.getSessionId();
        assertNotNull(sessionId);
        assertTrue(CGBi.isIsSessionStarted());
        // A second start keeps the id the first one made.
        CGBi.startGameServer();
        assertEquals(sessionId, CGSDKBiSession.getSessionId());
        new BiKpiSessionEndEvent();

        // Logout clears both the session id and the started flag.
        CGBi.getInstance().onUserLogout();
        assertNull(CGSDKBiSession.getSessionId());
        assertFalse(CGBi.isIsSessionStarted());
    }
}
