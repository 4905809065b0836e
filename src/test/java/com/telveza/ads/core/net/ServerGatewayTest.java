/*
 * Tests ServerGateway.getJson over https against a local AdServer that is reached as
 * ads01.adnetwork.example on port 443. Class setup adds an empty file and a non-JSON file, and
 * together with a missing path these cover the ServerException codes. Other tests check that
 * app-wall and markup requests go over https and carry their values encoded once, and that
 * AdParameters keeps the same tracking values through a Parcel and a Bundle. Network calls run
 * through inBackground, off the main thread.
 */
package com.telveza.ads.core.net;

import static com.telveza.ads.net.ServerFixture.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.Gender;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.net.ServerFixture;
import com.telveza.ads.util.DeviceInfo;
import com.telveza.adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Ad requests over https with the BKS trust store, the error codes, and the parameters requests carry. */
@RunWith(RobolectricTestRunner.class)
public class ServerGatewayTest {

    private static final String BASE = "https://ads01.adnetwork.example/";
    private static Path data;
    private static AdServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        data = ServerFixture.copyDefaultData();
        Files.createDirectories(data.resolve("gw"));
        // Empty content is expected to give code 204 and non-JSON content code 4, both with sub
        // code 0. A missing file gives code 2 with sub code 404.
        Files.write(data.resolve("gw/empty.json"), new byte[0]);
        Files.write(data.resolve("gw/bad.json"), "<html>not json</html>".getBytes("UTF-8"));
        server = ServerFixture.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void getJsonReachesStandInOverHttps() throws Exception {
        server.clearRequests();
        JSONObject json = inBackground(() -> ServerGateway.getInstance(app).getJson(BASE + "ad/1.0/ad.json?request_type=mma"));
        // Both sides are parsed and printed again as JSON, so the file's whitespace and layout do
        // not affect the comparison.
        assertEquals(new JSONObject(new String(Files.readAllBytes(data.resolve("ad/1.0/ad.json.mma")), "UTF-8")).toString(),
                json.toString());
        List<AdServer.Request> requests = server.requests();
        // The last recorded request is the one just made, since the log was cleared at the start
        // of this test.
        AdServer.Request request = requests.get(requests.size() - 1);
        assertEquals("ads01.adnetwork.example", request.host());
        assertEquals(443, request.port());
    }

    @Test
    public void errorAnswersGiveServerExceptionCodes() throws Exception {
        assertCodes("gw/missing.json", 2, 404);
        assertCodes("gw/empty.json", 204, 0);
        assertCodes("gw/bad.json", 4, 0);
        // Each error answer gives its connection back: more of them than the pool holds leave room for the next request.
        for (int i = 0; i < 21; i++) {
            assertCodes("gw/missing.json", 2, 404);
        }
        assertNotNull(inBackground(() -> ServerGateway.getInstance(app).getJson(BASE + "ad/1.0/ad.json?request_type=mma")));
    }

    @Test
    public void appWallGoesOverHttpsAndValuesArriveEncodedOnce() throws Exception {
        ServerFixture.resetSdk();
        server.clearRequests();
        AdParameters params = AdParametersBuilder.fromContext(app).build();
        inBackground(() -> AdProvider.getInstance(app).loadAppWall(params, false));
        // The reg key holds a slash and a space. Encoded once, it arrives at the server as
        // "pub-1/2 b". Encoded twice, it would arrive as its encoded text, such as "pub-1%2F2+b".
        inBackground(() -> AdProvider.getInstance(app).loadMma(new Ad("house", Arrays.asList("pub-1/2 b"), 0.1, 0.1, 30), params, false));
        AdServer.Request wall = request("/appwall");
        assertEquals(443, wall.port());
        // The mac parameter must be the address DeviceInfo reports for this app.
        assertEquals(DeviceInfo.getMacAddress(app), wall.param("mac"));
        assertEquals("pub-1/2 b", request("/adnetworks/index.jsp").param("reg1"));
    }

    private static AdServer.Request request(String path) {
        // Returns the first request whose path starts with the given path. get() throws
        // NoSuchElementException if none was recorded.
        return server.requests().stream().filter(r -> r.path().startsWith(path)).findFirst().get();
    }

    @Test
    public void parametersKeepGenderAndAbsentCoordinatesThroughParcelAndBundle() {
        // Gender is set and no coordinates are set, so both are included in the round trip.
        AdParameters params = new AdParametersBuilder().publisherId("pub").appKey("app").affId("aff").placementKey("p")
                .gender(Gender.FEMALE).build();
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // The read position must go back to the start before the parameters can be rebuilt from
        // what was written.
        parcel.setDataPosition(0);
        assertEquals(params.toTrackingMap(), AdParameters.CREATOR.createFromParcel(parcel).toTrackingMap());
        assertEquals(params.toTrackingMap(), AdParameters.fromBundle(params.toBundle()).toTrackingMap());
    }

    private void assertCodes(String path, int code, int subCode) throws Exception {
        try {
            inBackground(() -> ServerGateway.getInstance(app).getJson(BASE + path));
            // fail() throws AssertionError, which the catch below does not handle, so a call that
            // returns normally fails the test.
            fail(path + " gave no ServerException");
        } catch (ServerException e) {
            // errorCode and errorSubCode are private, so they are read by reflection. The path is
            // passed as the message to show which case failed.
            assertEquals(path, code, (int) ReflectionHelpers.getField(e, "errorCode"));
            assertEquals(path, subCode, (int) ReflectionHelpers.getField(e, "errorSubCode"));
        }
    }
}
