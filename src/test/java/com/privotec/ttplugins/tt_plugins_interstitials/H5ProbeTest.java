package com.privotec.ttplugins.tt_plugins_interstitials;

import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.nio.file.Files;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class H5ProbeTest {
    @Test
    public void probe() throws Exception {
        File f = File.createTempFile("h5rc", ".json");
        Files.writeString(f.toPath(), "{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"wf-1\",\"wf-2\"]}");
        System.setProperty("firebase.remoteconfig.file", f.getPath());
        TTPServiceManager sm = AdsTestSupport.start();
        AdsTestSupport.recordConsent(sm, true, true, false);
        for (int i = 0; i < 100; i++) { Thread.sleep(20); AdsTestSupport.idle(); }
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.tag.startsWith("TTPInter") || l.tag.startsWith("TTPRemote") || l.tag.startsWith("TTPAnalytics") || l.tag.startsWith("TTPWaterfall"))
                System.out.println("PROBE " + l.tag + ": " + l.msg);
        }
        System.clearProperty("firebase.remoteconfig.file");
    }
}
