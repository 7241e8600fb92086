package stubs.pboc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brineza.pboc.command.Concrete_UQ;
import com.brineza.pboc.command.Concrete_US;
import com.brineza.pboc.command.Concrete_VM;
import com.brineza.pboc.command.Concrete_WK_Write_Asym_key;
import com.brineza.pboc.command.HSMCommandIC;
import com.brineza.pboc.exception.CSMPResultException;
import com.brineza.pboc.exception.InputDataException;
import com.brineza.pboc.service.HSMApiService;
import com.brineza.pboc.service.imp.HSMApiServiceImpl;
import com.brineza.pboc.socket.SecSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HSM client jobs through HSMApiServiceImpl, short links, against the stand-in. */
class HsmShortLinkTest {

    static final String ACC = "6222021234567890123";
    static HsmStandIn hsm;
    static HSMApiService s;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        hsm = new HsmStandIn(0);
        s = new HSMApiServiceImpl(writeIni(dir, hsm.port(), "127.0.0.1", "0"), null);
    }

    @AfterAll
    static void stop() throws Exception {
        hsm.close();
    }

    static String writeIni(Path dir, int port, String mainIp, String longLink) throws Exception {
        Path ini = dir.resolve("csmpapi.ini");
        Files.writeString(ini, "SYSLABEL=SYS01\nAUTHCODE=AUTH\nHEAD=0\nTAIL=0\nUCSSIP1=" + mainIp
            + "\nUCSSIP2=127.0.0.1\nPORT=" + port + "\nSENDREDO=0\nLINKCOUNT=2\nLONGLINK=" + longLink
            + "\nCLNT=127.0.0.1\nRECVTIMEOUT=5000\nCONNECTTIMEOUT=2000\n");
        return ini.toString();
    }

    static String mac(Mac m, byte[] key, byte[] data) {
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[m.getMacSize()];
        m.doFinal(out, 0);
        return Hex.toHexString(out).toUpperCase();
    }

    static byte[] sm4(byte[] key, byte[] block) {
        return HsmStandIn.crypt(true, true, key, null, block);
    }

    static String block(String app, String node, String pin) throws Exception {
        return s.HSM_EncryptPIN(app, node, "1", "01", "0" + pin.length(), pin, ACC, "0").get(1);
    }

    @Test
    void macOverBlocksMatchesWholeDataMac() throws Exception {
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 0x5A);
        String hex = Hex.toHexString(data);
        String changed = "00" + hex.substring(2);
        String des = s.HSM_GenMAC("MACAPP", "M1", "1", "2", "3", "0000000000000000", "2500", hex).get(0);
        assertEquals(mac(new ISO9797Alg3Mac(new DESEngine()), HsmStandIn.symKey("M1", "MACAPP", "MAK", "DES"), data), des);
        assertEquals("0", s.HSM_VerifyMAC("MACAPP", "M1", "1", "2", "3", "0000000000000000", "2500", hex, des).get(0));
        assertEquals("1", s.HSM_VerifyMAC("MACAPP", "M1", "1", "2", "3", "0000000000000000", "2500", changed, des).get(0));
        String iv = "00000000000000000000000000000000";
        String sm4 = s.HSM_GenMAC("MACAPP", "M2", "2", "3", "4", iv, "2500", hex).get(0);
        assertEquals(mac(new CBCBlockCipherMac(new SM4Engine(), 128), HsmStandIn.symKey("M2", "MACAPP", "PIK", "SM4"), data), sm4);
        assertEquals("0", s.HSM_VerifyMAC("MACAPP", "M2", "2", "3", "4", iv, "2500", hex, sm4).get(0));
        assertEquals("1", s.HSM_VerifyMAC("MACAPP", "M2", "2", "3", "4", iv, "2500", changed, sm4).get(0));
    }

    @Test
    void pinRoundTripsSoftConvertAndWeakPin() throws Exception {
        List<String> enc = s.HSM_EncryptPIN("ZPKAPP", "Z1", "1", "01", "06", "135792", ACC, "1");
        assertEquals(Arrays.asList("8", enc.get(1), "0"), enc);
        assertEquals(Arrays.asList("06", "135792"), s.HSM_DecryptPIN("ZPKAPP", "Z1", "1", enc.get(1), ACC, "01"));
        List<String> clear = s.HSM_SoftConvertPIN("1", "1", "ZPKAPP", "Z1", "01", ACC, enc.get(1), "", "", "01", ACC);
        assertEquals("061345A6A9876FED", clear.get(1)); // ISO 9564 format 0 of 135792 with PAN 202123456789
        assertEquals(enc.subList(0, 2), s.HSM_SoftConvertPIN("1", "2", "", "", "01", ACC, clear.get(1), "ZPKAPP", "Z1", "01", ACC));
        assertEquals("1", s.HSM_EncryptPIN("ZPKAPP", "Z1", "1", "01", "06", "123456", ACC, "1").get(2));
        String sm4 = s.HSM_EncryptPIN("ZPKAPP", "Z2", "2", "07", "04", "2580", ACC, "0").get(1);
        assertEquals("2580", s.HSM_DecryptPIN("ZPKAPP", "Z2", "2", sm4, ACC, "07").get(1));
    }

    @Test
    void ibmOffsetGenerateVerifyAndChange() throws Exception {
        String pin = block("ZPKAPP", "Z1", "135792");
        String offset = s.HSM_GenerateOffset("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, pin, "01").get(0);
        assertEquals("0", s.HSM_VerifyPIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, pin, "01", offset).get(0));
        String wrong = block("ZPKAPP", "Z1", "135793");
        assertThrows(CSMPResultException.class,
            () -> s.HSM_VerifyPIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, wrong, "01", offset));
        String newOffset = s.HSM_ChangePIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, pin, wrong, "01", offset).get(0);
        assertEquals("0", s.HSM_VerifyPIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, wrong, "01", newOffset).get(0));
        assertThrows(CSMPResultException.class,
            () -> s.HSM_ChangePIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, wrong, pin, "01", offset));
    }

    @Test
    void diversifiedKeyCardMacArqcArpcOnSm4() throws Exception {
        List<String> dvs = s.HSM_GenDvsKey("2", "CMKAPP", "C1", "B", "2", "1", "0123456789ABCDEF", "PROAPP", "P1", "2", "2", "0", null);
        byte[] key = HsmStandIn.crypt(false, true, HsmStandIn.symKey("P1", "PROAPP", "ZMK", "SM4"), null, Hex.decode(dvs.get(0)));
        assertEquals(Hex.toHexString(sm4(key, new byte[16])).toUpperCase(), dvs.get(1));

        String pan = "6222021234567890", atc = "0001", data = "0102030405060708090A";
        byte[] sk = HsmStandIn.cardKey(HsmStandIn.symKey("I1", "ICAPP", "MDKAC", "SM4"), true, "1", pan, atc);
        assertEquals(mac(new CBCBlockCipherMac(new SM4Engine(), 64, new ISO7816d4Padding()), sk,
            Hex.decode(data)), s.HSM_GenICardMAC("ICAPP", "I1", "B", "2", "1", pan, atc, "10", data).get(0));

        // the ARQC command carries the key type and class of Concrete_VM as they stand ("NULL", "")
        byte[] vmKey = HsmStandIn.cardKey(HsmStandIn.symKey("I1", "ICAPP", "NULL", ""), true, "1", pan, atc);
        String arqc = mac(new CBCBlockCipherMac(new SM4Engine(), 64, new ISO7816d4Padding()), vmKey,
            Hex.decode(data));
        assertEquals("0", s.HSM_VerifyARQC("ICAPP", "I1", "2", "1", pan, atc, "10", data, arqc).get(0));
        assertThrows(CSMPResultException.class,
            () -> s.HSM_VerifyARQC("ICAPP", "I1", "2", "1", pan, atc, "10", data, "0000000000000000"));
        byte[] in = new byte[16];
        System.arraycopy(Hex.decode(arqc), 0, in, 0, 8);
        in[0] ^= 0x30;
        in[1] ^= 0x30;
        assertEquals(Hex.toHexString(Arrays.copyOf(sm4(vmKey, in), 8)).toUpperCase(),
            s.HSM_GenARPC("ICAPP", "I1", "2", "1", pan, atc, "10", data, arqc, "3030").get(0));
        // mode 2 carries the ARC as mode 1 does
        assertTrue(new String(new Concrete_VM("2", "ICAPP", "I1", "2", "1", pan, atc, "10", data, arqc, "3030")
            .getCommand2()).endsWith("3030"));
    }

    @Test
    void sm2SignAndVerifyTakeA32ByteDigestInEachConstructor() throws Exception {
        // "" is the hash flag under which the constructors check the digest length
        String digest = "11".repeat(32);
        new Concrete_UQ("SM2APP", "S1", digest, null, "");
        new Concrete_US("SM2APP", "S1", digest, "22".repeat(64), null, "", null);
        assertThrows(Exception.class, () -> new Concrete_UQ("SM2APP", "S1", "11".repeat(16), null, ""));
    }

    @Test
    void convertDataMatchesBouncyCastle() throws Exception {
        String data = "00112233445566778899AABBCCDDEEFF";
        List<String> out = s.HSM_EncryptConvertData("ZEKAPP", "E1", "A", "1", "1", "ZEKAPP", "E2", "A", "2", "2",
            null, "16", data, "000102030405060708090A0B0C0D0E0F");
        byte[] clear = HsmStandIn.crypt(false, false, HsmStandIn.symKey("E1", "ZEKAPP", "ZEK", "DES"), null, Hex.decode(data));
        byte[] expect = HsmStandIn.crypt(true, true, HsmStandIn.symKey("E2", "ZEKAPP", "ZEK", "SM4"),
            Hex.decode("000102030405060708090A0B0C0D0E0F"), clear);
        assertEquals(Arrays.asList("0016", Hex.toHexString(expect).toUpperCase()), out);
    }

    @Test
    void sm3AndHmacOverSeveralBlocks() throws Exception {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
            s.HSM_GenSM3Hash("3", "abc").get(1));
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 7);
        HMac h = new HMac(new SHA1Digest());
        assertEquals(mac(h, HsmStandIn.symKey("H1", "HAPP", "MAK", "SM4"), data),
            s.HSM_GenHMAC("HAPP", "H1", "2", "3", "1", Hex.toHexString(data)));
    }

    @Test
    void sm2StoredKeyExportAndEncrypt() throws Exception {
        BigInteger d = new BigInteger("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8", 16);
        byte[] pk = HsmStandIn.sm2Public64(d);
        HSMCommandIC store = new Concrete_WK_Write_Asym_key("SM2APP", "S1", Hex.toHexString(pk).getBytes(),
            Hex.toHexString(BigIntegers.asUnsignedByteArray(32, d)).getBytes(), "SM2");
        assertEquals("00", new String(store.getResponseData().getData()));
        assertEquals(Hex.toHexString(pk), s.HSM_ExportECCPK("SM2APP", "S1", 1));
        assertEquals("00010000" + Hex.toHexString(pk), s.HSM_ExportECCPK("SM2APP", "S1", 3));
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(false, new ECPrivateKeyParameters(d, HsmStandIn.SM2_DOMAIN));
        byte[] c1 = Hex.decode(s.HSM_SM2PubKeyEncryptData("SM2APP", "S1", "48656C6C6F"));
        assertEquals("48656c6c6f", Hex.toHexString(e.processBlock(c1, 0, c1.length)));
        byte[] c2 = Hex.decode(s.HSM_SM2ExternalEncrypt(Hex.toHexString(pk), "48656C6C6F"));
        assertEquals("48656c6c6f", Hex.toHexString(e.processBlock(c2, 0, c2.length)));
    }

    @Test
    void replyLengthInTwoPacketsOrMissing() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket a = server.accept()) {
                    a.getInputStream().read(new byte[3]);
                    OutputStream out = a.getOutputStream();
                    out.write(0);
                    out.flush();
                    Thread.sleep(200);
                    out.write(new byte[] {3, '0', '0', 'X'});
                    try (Socket b = server.accept()) {
                        b.getInputStream().read(new byte[3]);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            peer.start();
            SecSocket first = new SecSocket(5000, 2000);
            first.connect("127.0.0.1", server.getLocalPort());
            assertArrayEquals("00X".getBytes(), first.receiveResult("abc".getBytes()));
            SecSocket closed = new SecSocket(5000, 2000);
            closed.connect("127.0.0.1", server.getLocalPort());
            assertThrows(IOException.class, () -> closed.receiveResult("abc".getBytes()));
            peer.join();
        }
    }

    @Test
    void backupAddressServesWhenMainIsRefused() throws Exception {
        HSMCommandIC.setUCSSIP("127.0.0.2", "127.0.0.1");
        assertEquals("32", s.HSM_GenSM3Hash("3", "abc").get(0));
        assertEquals("127.0.0.1", HSMCommandIC.getMainIP());
    }

    @Test
    void emptyInputsAndBadLengthsAreRefused() {
        assertThrows(InputDataException.class, () -> s.HSM_EncryptPIN("ZPKAPP", "", "1", "01", "06", "135792", ACC, "0"));
        assertThrows(InputDataException.class, () -> s.HSM_EncryptPIN("ZPKAPP", "Z1", "1", "01", "02", "13", ACC, "0"));
        assertThrows(InputDataException.class, () -> s.HSM_DecryptPIN("ZPKAPP", "Z1", "1", "ABCD", ACC, "01"));
        assertThrows(InputDataException.class, () -> s.HSM_GenMAC("MACAPP", "M1", "1", "2", "3", "0000000000000000", "3", "AABB"));
        assertThrows(InputDataException.class, () -> s.HSM_GenSM3Hash("0", ""));
    }

    // ---- part 2: the command classes the first commit lacked

    static String desKcv(byte[] key) {
        return HsmStandIn.kcv(key, false);
    }

    @Test
    void symmetricKeysGenerateExportImport() throws Exception {
        byte[] zmk = HsmStandIn.symKey("ZM1", "ZMKAPP", "ZMK", "DES");
        List<String> loose = s.HSM_GenSymKey("ZMKAPP", "ZM1", "WKAPP", "W0", "A", "2", "1", "1", "0");
        byte[] key = HsmStandIn.crypt(false, false, zmk, null, Hex.decode(loose.get(1).substring(1)));
        assertEquals(desKcv(key), loose.get(2));
        List<String> gen = s.HSM_GenSymKey("ZMKAPP", "ZM1", "WKAPP", "W1", "A", "2", "2", "1", "0");
        List<String> exp = s.HSM_ExportSymKey("ZMKAPP", "ZM2", "WKAPP", "W1", "A", "1", "X");
        assertEquals(gen.get(2), exp.get(1));
        List<String> imp = s.HSM_ImportSymKey("ZMKAPP", "ZM2", "WKAPP", "W2", "A", exp.get(0), exp.get(1), "1", "2", "0");
        assertEquals(gen.get(2), imp.get(1));
        assertEquals(gen.get(2), s.HSM_ExportSymKey("ZMKAPP", "ZM1", "WKAPP", "W2", "A", "1", "X").get(1));
        assertThrows(CSMPResultException.class,
            () -> s.HSM_ImportSymKey("ZMKAPP", "ZM1", "WKAPP", "W3", "A", exp.get(0), exp.get(1), "1", "2", "0"));
    }

    @Test
    void translatePinAndPinHash() throws Exception {
        List<String> out = s.HSM_ConvertPIN("ZPKAPP", "Z1", "1", "01", ACC, "08", block("ZPKAPP", "Z1", "135792"),
            "ZPKAPP", "Z9", "1", "01", ACC);
        assertEquals("08", out.get(0));
        assertEquals("135792", s.HSM_DecryptPIN("ZPKAPP", "Z9", "1", out.get(1), ACC, "01").get(1));
        org.bouncycastle.crypto.digests.SHA256Digest d = new org.bouncycastle.crypto.digests.SHA256Digest();
        byte[] in = HsmStandIn.concat("135792".getBytes(), Hex.decode("A1B2"));
        d.update(in, 0, in.length);
        byte[] hash = new byte[32];
        d.doFinal(hash, 0);
        assertEquals(Arrays.asList("32", Hex.toHexString(hash).toUpperCase()),
            s.HSM_ConvertPINHash("ZPKAPP", "Z1", "1", "01", ACC, "08", block("ZPKAPP", "Z1", "135792"), "4", "A1B2"));
    }

    @Test
    void checkPinAndGenPin() throws Exception {
        String id = "110101199001011357", phone = "13800138000", day = "19900101";
        for (String weak : new String[] {"199001", "380013", "900101"}) {
            assertEquals("1", s.HSM_CheckPIN("ZPKAPP", "Z1", "1", "01", ACC, "18", id, "11", phone, "08", day, "08",
                block("ZPKAPP", "Z1", weak)).get(0));
        }
        assertEquals("0", s.HSM_CheckPIN("ZPKAPP", "Z1", "1", "01", ACC, "18", id, "11", phone, "08", day, "08",
            block("ZPKAPP", "Z1", "135792")).get(0));
        String pin = s.HSM_GenPIN("ZPKAPP", "Z1", "1", ACC, "01", "08").get(0);
        assertEquals("08", s.HSM_DecryptPIN("ZPKAPP", "Z1", "1", pin, ACC, "01").get(0));
    }

    @Test
    void verifyPinAlgFlag2AfterGenerateOffset() throws Exception {
        String pin = s.HSM_EncryptPIN("ZPKAPP", "S1", "2", "07", "06", "135792", ACC, "0").get(1);
        String offset = s.HSM_GenerateOffset("ZPKAPP", "S1", "PVKAPP", "SP1", "2", ACC, pin, "07").get(0);
        assertEquals("0", s.HSM_VerifyPIN("ZPKAPP", "S1", "PVKAPP", "SP1", "2", ACC, pin, "07", offset).get(0));
        String wrong = s.HSM_EncryptPIN("ZPKAPP", "S1", "2", "07", "06", "135793", ACC, "0").get(1);
        assertThrows(CSMPResultException.class,
            () -> s.HSM_VerifyPIN("ZPKAPP", "S1", "PVKAPP", "SP1", "2", ACC, wrong, "07", offset));
    }

    @Test
    void offsetWithPinFormat06() throws Exception {
        String pin = s.HSM_EncryptPIN("ZPKAPP", "Z1", "1", "06", "06", "135792", ACC, "0").get(1);
        String offset = s.HSM_GenerateOffset("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, pin, "06").get(0);
        assertEquals("0", s.HSM_VerifyPIN("ZPKAPP", "Z1", "PVKAPP", "P1", "1", ACC, pin, "06", offset).get(0));
    }

    @Test
    void keysWrappedUnderSm2() throws Exception {
        byte[] key = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
        byte[] pk = Hex.decode(s.HSM_ExportECCPK("SM2APP", "W1", 1));
        byte[] c = HsmStandIn.sm2(true, key, null, pk);
        String cipher = Hex.toHexString(c);
        String kcv = Hex.toHexString(sm4(key, new byte[16])).toUpperCase();
        List<String> imp = s.HSM_ImportKeyBySM2("SM2APP", "W1", "KAPP", "K1", cipher, "A", "S", "1", kcv);
        assertEquals(kcv, imp.get(1));
        assertArrayEquals(key, HsmStandIn.symKey("K1", "KAPP", "ZEK", "SM4"));
        byte[] data = new byte[1500];
        Arrays.fill(data, (byte) 3);
        assertEquals(mac(new HMac(new SHA1Digest()), key, data),
            s.HSM_GenHmacWithKeyCipher("SM2APP", "W1", cipher, Hex.toHexString(data), "1"));
        // B4's blank command code (Concrete_B4.java:112-115) stops the data job
        assertThrows(CSMPResultException.class,
            () -> s.HSM_EncDecDataWithKeyCipher("1", "SM2APP", "W1", cipher, "00112233445566778899AABBCCDDEEFF", "2", "1", null));
    }
}
