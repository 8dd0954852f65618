/*
 * Drives the SDK's Lua-facing entry points through the HostTest harness and checks the answers
 * posted back as Lua text, each found by its prefix through host.nextLua, together with the state
 * SdkUtils keeps. Init is tried with full settings, a missing key, an empty game id, a closed
 * host, no network and a server path whose answer is not JSON. The remaining tests cover the
 * expansion-file paths, the phone info handed to setPhoneInfos and Base64 encoding.
 */
package com.mitetor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;
import com.mitetor.HttpUtils;
import com.mitetor.SdkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** SDK start with device registration, and the bridge calls that need no dialog. */
public class StartTest extends HostTest {

    @Test
    public void initRegistersTheDeviceAndAnswersCodeZero() throws Exception {
        initSdk();
        // 36 is the length of a UUID in its usual text form, which is 32 hex digits and four
        // hyphens.
        assertEquals(36, SdkUtils.getGuid().length());
        assertEquals("1001", SdkUtils.getClientId());
    }

    @Test
    public void initWithAMissingKeyAnswersCodeOne() throws Exception {
        // Only gameId is given, so the settings lack signKey and the SDK must answer onInitResult
        // with code 1.
        GameSDKProxy.initSDK("{\"gameId\":\"1001\"}", 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=1"));
    }

    @Test
    public void initWithoutGameIdToastsAndWithoutServerAnswersCodeOne() throws Exception {
        GameSDKProxy.initSDK("{\"gameId\":\"\",\"signKey\":\"key\",\"debugMode\":0}", 0);
        // An empty game id must give no Lua answer at all within 500 ms, only the toast checked
        // next.
        assertTrue(host.luaAnswers(500).isEmpty());
        assertEquals("No client id was given to the SDK.", ShadowToast.getTextOfLatestToast());
        // After host.close(), the second init has the full INIT settings but no server to reach,
        // so it must answer code 1.
        host.close();
        GameSDKProxy.initSDK(INIT, 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=1"));
    }

    @Test
    public void initWithoutNetworkOrWithAnAnswerThatIsNotJsonAnswersCodeOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept here so it can be put back before the second half of the
        // test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GameSDKProxy.initSDK(INIT, 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=1"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A base URL under elsewhere/ keeps the test server reachable but, as the test name says,
        // gets an answer that is not JSON, which must also give code 1.
        HttpUtils.baseUrl = host.server.baseUrl() + "elsewhere/";
        GameSDKProxy.initSDK(INIT, 0);
        assertNotNull(host.nextLua("onInitResult {[\"code\"]=1"));
    }

    @Test
    public void expansionPathsAnswerTheObbFiles() throws Exception {
        // The callback id 7 comes back in the answer's prefix. The pattern expects versionCode 28
        // and files named main.28 and patch.28 under Android/obb/com.mitetor.
        LuaHelper.getExpansionPath("{}", 7);
        String answer = host.nextLua("function 7 ");
        assertTrue(answer, answer.matches(".*\\[\"versionCode\"\\]=\"28\",\\[\"main\"\\]=\"[^\"]*/Android/obb/com.mitetor/"
                + "main.28.com.mitetor.obb\",\\[\"patch\"\\]=\"[^\"]*/patch.28.com.mitetor.obb\"}"));
    }

    @Test
    public void phoneInfoIsHandedToSetPhoneInfos() throws Exception {
        LuaHelper.loadPhoneInfo();
        String answer = host.nextLua("setPhoneInfos ");
        assertTrue(answer, answer.contains("[\"deviceId\"]=\"9774d56d682e549c\"")
                && answer.contains("[\"resolution\"]=\"1233x2673\"") && answer.contains("[\"os\"]=\"android\""));
    }

    @Test
    public void base64EncodesTheText() {
        // This is standard padded Base64. The 10 bytes make three full groups of 3 bytes and one
        // leftover byte, so the output is 12 characters plus 2 characters and "==", 16 in all.
        assertEquals("aGVsbG8gZ2FtZQ==", GameSDKProxy.getBase64("hello game"));
    }
}
