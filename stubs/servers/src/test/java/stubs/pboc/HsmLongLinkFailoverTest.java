package stubs.pboc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brineza.pboc.command.HSMCommandIC;
import com.brineza.pboc.service.HSMApiService;
import com.brineza.pboc.service.imp.HSMApiServiceImpl;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Long links with the main address refused: the first call fails over to the backup and succeeds. */
class HsmLongLinkFailoverTest {

    @Test
    void firstCallAfterFailoverSucceeds(@TempDir Path dir) throws Exception {
        try (HsmStandIn hsm = new HsmStandIn(0)) {
            HSMApiService s = new HSMApiServiceImpl(HsmShortLinkTest.writeIni(dir, hsm.port(), "127.0.0.2", "1"), null);
            assertEquals("32", s.HSM_GenSM3Hash("3", "abc").get(0));
            assertEquals("127.0.0.1", HSMCommandIC.getMainIP());
            assertEquals("32", s.HSM_GenSM3Hash("3", "abc").get(0));
        }
    }
}
