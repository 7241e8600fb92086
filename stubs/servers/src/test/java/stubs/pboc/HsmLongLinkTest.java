package stubs.pboc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brineza.pboc.service.HSMApiService;
import com.brineza.pboc.service.imp.HSMApiServiceImpl;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The same calls through the long-link pool (LONGLINK=1, two pooled links). */
class HsmLongLinkTest {

    @Test
    void callsGoThroughThePool(@TempDir Path dir) throws Exception {
        try (HsmStandIn hsm = new HsmStandIn(0)) {
            HSMApiService s = new HSMApiServiceImpl(HsmShortLinkTest.writeIni(dir, hsm.port(), "127.0.0.1", "1"), null);
            for (int i = 0; i < 3; i++) {
                String block = s.HSM_EncryptPIN("ZPKAPP", "Z1", "1", "01", "06", "135792", HsmShortLinkTest.ACC, "0").get(1);
                assertEquals(Arrays.asList("06", "135792"), s.HSM_DecryptPIN("ZPKAPP", "Z1", "1", block, HsmShortLinkTest.ACC, "01"));
                assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", s.HSM_GenSM3Hash("3", "abc").get(1));
            }
        }
    }
}
