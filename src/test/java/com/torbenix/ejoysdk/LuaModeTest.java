/*
 * Tests EjoySDK in the mode where the host supplies the Lua thread. init receives a handler that
 * queues Runnables in luaThread, and runLuaThread drains them first-in first-out. Each step's
 * effect is therefore visible only after a drain.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbenix.ejoysdk.vm.ShadowEjoySDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A host that runs the Lua state itself (EjoySDK.init with a LuaCallbackHandler). */
@RunWith(RobolectricTestRunner.class)
public class LuaModeTest {

    private final List<Runnable> luaThread = new ArrayList<>();

    private void runLuaThread() {
        while (!luaThread.isEmpty()) {
            luaThread.remove(0).run();
        }
    }

    @Test
    public void runsCodeAndDrainsQueuedMessages() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        EjoySDK sdk = EjoySDK.getInstance();
        sdk.init(act, luaThread::add);
        sdk.luaInit(0, false);

        // doString only queues work: one Runnable waits until drained, after which the last result
        // is the package name.
        sdk.doString("sync_call SYSINFO_PACKAGE_NAME {}");
        assertEquals(1, luaThread.size());
        runLuaThread();
        assertEquals(act.getPackageName(), sdk.getLastResult());

        // a Java -> Lua call goes through LuaCall.dispatchLuaMessage
        sdk.invoke("native.modules.ejoysdk_config", "set_config", "lang", "en");
        runLuaThread();
        assertTrue(ShadowEjoySDK.log.contains("<- native.modules.ejoysdk_config.set_config [\"lang\",\"en\"]"));

        // with no state, events wait in the queue until the VM ticks
        sdk.luaClose();
        // luaClose followed by onStop must leave the Lua state at 0 before it is created again.
        sdk.onStop(act);
        assertEquals(0, sdk.getLuaState());
        sdk.luaInit(0, false);
        sdk.doString("invoke LOG_PARAMS {\"step\":1}");
        runLuaThread();
        assertTrue(ShadowEjoySDK.log.contains("<- APP_EVENT 1 {}"));
        // Once the queued event has been delivered, tick must yield null.
        assertEquals(null, LuaCall.tick());
    }
}
