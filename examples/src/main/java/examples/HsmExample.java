/*
 * Command-line driver for an HSM command client configured from an ini file. args[0] is that ini
 * path, args[1] the job, and the remaining arguments become a[0], a[1], ... for the job's items.
 * Most jobs chain commands so that one result feeds the next: a MAC, PIN block, key or cipher is
 * produced, then verified, decrypted, converted or imported, and each result is printed as it
 * arrives. The string literals passed as command flags are fixed by this example and sent
 * unchanged.
 */
package examples;

import com.brineza.pboc.service.HSMApiService;
import com.brineza.pboc.service.imp.HSMApiServiceImpl;

import java.util.List;

/**
 * Runs the jobs of the HSM command client (com.brineza.pboc) against the HSM the ini names.
 * Usage: HsmExample iniPath job items... (jobs and their items: README).
 */
public class HsmExample {

    public static void main(String[] args) throws Exception {
        HSMApiService s = new HSMApiServiceImpl(args[0], null);
        // a[0] is args[2]; a job given too few items fails with ArrayIndexOutOfBoundsException.
        String[] a = java.util.Arrays.copyOfRange(args, 2, args.length);
        switch (args[1]) {
            case "mac": { // app node algFlag macFlag keyType iv hexData
                // The data length is its byte count, half the hex length, e.g. "0011AABB" gives
                // "4". VerifyMAC gets the same inputs as GenMAC plus the MAC it returned.
                String len = String.valueOf(a[6].length() / 2);
                String mac = s.HSM_GenMAC(a[0], a[1], a[2], a[3], a[4], a[5], len, a[6]).get(0);
                print("GenMAC", mac);
                print("VerifyMAC", s.HSM_VerifyMAC(a[0], a[1], a[2], a[3], a[4], a[5], len, a[6], mac));
                break;
            }
            case "pin": { // app node algFlag pinfmt pin account
                // Element 1 of EncryptPIN's result is the PIN block passed on; the PIN's length
                // comes from len2.
                List<String> enc = s.HSM_EncryptPIN(a[0], a[1], a[2], a[3], len2(a[4]), a[4], a[5], "1");
                print("EncryptPIN", enc);
                print("DecryptPIN", s.HSM_DecryptPIN(a[0], a[1], a[2], enc.get(1), a[5], a[3]));
                break;
            }
            case "softpin": { // app node pin account
                String block = s.HSM_EncryptPIN(a[0], a[1], "1", "01", len2(a[2]), a[2], a[3], "0").get(1);
                List<String> clear = s.HSM_SoftConvertPIN("1", "1", a[0], a[1], "01", a[3], block, a[0], a[1], "01", a[3]);
                print("SoftConvertPIN 1", clear);
                // The second conversion takes element 1 of the first conversion's result as its
                // input block.
                print("SoftConvertPIN 2", s.HSM_SoftConvertPIN("1", "2", a[0], a[1], "01", a[3], clear.get(1), a[0], a[1], "01", a[3]));
                break;
            }
            case "offset": { // zpkApp zpkNode pvkApp pvkNode algFlag pinfmt pin newPin account
                String block = s.HSM_EncryptPIN(a[0], a[1], a[4], a[5], len2(a[6]), a[6], a[8], "0").get(1);
                // The offset is computed from the current PIN's block. It then verifies that same
                // block and drives the change to the block built from newPin (a[7]).
                String offset = s.HSM_GenerateOffset(a[0], a[1], a[2], a[3], a[4], a[8], block, a[5]).get(0);
                print("GenerateOffset", offset);
                print("VerifyPIN", s.HSM_VerifyPIN(a[0], a[1], a[2], a[3], a[4], a[8], block, a[5], offset));
                String newBlock = s.HSM_EncryptPIN(a[0], a[1], a[4], a[5], len2(a[7]), a[7], a[8], "0").get(1);
                print("ChangePIN", s.HSM_ChangePIN(a[0], a[1], a[2], a[3], a[4], a[8], block, newBlock, a[5], offset));
                break;
            }
            case "dvskey": // algFlag cmkApp cmkNode factor16 proApp proNode
                // The algFlag a[0] is passed at several argument positions.
                print("GenDvsKey", s.HSM_GenDvsKey(a[0], a[1], a[2], "B", a[0], "1", a[3], a[4], a[5], "2", a[0], "0", null));
                break;
            case "icmac": // app node keyType algFlag cardType pan16 atc4 hexData
                print("GenICardMAC", s.HSM_GenICardMAC(a[0], a[1], a[2], a[3], a[4], a[5], a[6], String.valueOf(a[7].length() / 2), a[7]));
                break;
            case "arqc": { // app node cardType pan16 atc4 hexData arqc arc (SM4 path)
                String len = String.valueOf(a[5].length() / 2);
                print("VerifyARQC", s.HSM_VerifyARQC(a[0], a[1], "2", a[2], a[3], a[4], len, a[5], a[6]));
                // GenARPC takes the same inputs as VerifyARQC plus the response item arc (a[7]).
                print("GenARPC", s.HSM_GenARPC(a[0], a[1], "2", a[2], a[3], a[4], len, a[5], a[6], a[7]));
                break;
            }
            case "convert": // decApp decNode decKeyType decAlg encApp encNode encKeyType encAlg hexData (ECB)
                print("EncryptConvertData", s.HSM_EncryptConvertData(a[0], a[1], a[2], a[3], "1", a[4], a[5], a[6], a[7], "1",
                    null, String.valueOf(a[8].length() / 2), a[8], null));
                break;
            case "sm3": // text
                // The length is the text's character count, e.g. "abc" gives "3".
                print("GenSM3Hash", s.HSM_GenSM3Hash(String.valueOf(a[0].length()), a[0]));
                break;
            case "hmac": // app node algFlag keyType hmacAlg hexData
                print("GenHMAC", s.HSM_GenHMAC(a[0], a[1], a[2], a[3], a[4], a[5]));
                break;
            case "sm2": { // app node hexData
                // The exported public key is printed and also used for the external encryption
                // below. The two encryptions therefore use the node's key once inside the HSM and
                // once in exported form.
                String pk = s.HSM_ExportECCPK(a[0], a[1], 1);
                print("ExportECCPK", pk);
                print("SM2PubKeyEncryptData", s.HSM_SM2PubKeyEncryptData(a[0], a[1], a[2]));
                print("SM2ExternalEncrypt", s.HSM_SM2ExternalEncrypt(pk, a[2]));
                break;
            }
            case "symkey": { // zmkApp zmkNode wkApp wkNode wk2App wk2Node keyType algFlag
                String keyLen = "2";
                List<String> gen = s.HSM_GenSymKey(a[0], a[1], a[2], a[3], a[6], keyLen, "2", a[7], "0");
                print("GenSymKey", gen);
                // The export flag is "X" when algFlag is "1" and "S" otherwise. Elements 0 and 1
                // of the export then drive the import under the second work-key node (a[4], a[5]).
                List<String> exp = s.HSM_ExportSymKey(a[0], a[1], a[2], a[3], a[6], a[7], a[7].equals("1") ? "X" : "S");
                print("ExportSymKey", exp);
                print("ImportSymKey", s.HSM_ImportSymKey(a[0], a[1], a[4], a[5], a[6], exp.get(0), exp.get(1), a[7], "2", "0"));
                break;
            }
            case "convertpin": { // inApp inNode outApp outNode pin account
                String block = s.HSM_EncryptPIN(a[0], a[1], "1", "01", len2(a[4]), a[4], a[5], "0").get(1);
                // The block made under the in node is converted to the out node and then decrypted
                // there with a[2] and a[3].
                List<String> out = s.HSM_ConvertPIN(a[0], a[1], "1", "01", a[5], "08", block, a[2], a[3], "1", "01", a[5]);
                print("ConvertPIN", out);
                print("DecryptPIN", s.HSM_DecryptPIN(a[2], a[3], "1", out.get(1), a[5], "01"));
                break;
            }
            case "pinhash": { // app node pin account hashFlag randHex
                String block = s.HSM_EncryptPIN(a[0], a[1], "1", "01", len2(a[2]), a[2], a[3], "0").get(1);
                print("ConvertPINHash", s.HSM_ConvertPINHash(a[0], a[1], "1", "01", a[3], "08", block, a[4], a[5]));
                break;
            }
            case "checkpin": { // app node pin account id phone birthday
                String block = s.HSM_EncryptPIN(a[0], a[1], "1", "01", len2(a[2]), a[2], a[3], "0").get(1);
                print("CheckPIN", s.HSM_CheckPIN(a[0], a[1], "1", "01", a[3], len2(a[4]), a[4], len2(a[5]), a[5],
                    len2(a[6]), a[6], "08", block));
                break;
            }
            case "genpin": { // app node pinLen account
                // GenPIN's block is element 0 of its result, whereas EncryptPIN's block is element
                // 1.
                String block = s.HSM_GenPIN(a[0], a[1], "1", a[3], "01", a[2]).get(0);
                print("GenPIN", block);
                print("DecryptPIN", s.HSM_DecryptPIN(a[0], a[1], "1", block, a[3], "01"));
                break;
            }
            case "sm2key": { // sm2App sm2Node encApp encNode sm4KeyHex hexData
                // The SM4 key hex a[4] is wrapped with the node's exported public key, and that
                // one cipher then feeds the import, the HMAC and the data encryption.
                String cipher = s.HSM_SM2ExternalEncrypt(s.HSM_ExportECCPK(a[0], a[1], 1), a[4]);
                print("ImportKeyBySM2", s.HSM_ImportKeyBySM2(a[0], a[1], a[2], a[3], cipher, "A", "S", "1", null));
                print("GenHmacWithKeyCipher", s.HSM_GenHmacWithKeyCipher(a[0], a[1], cipher, a[5], "1"));
                print("EncDecDataWithKeyCipher", s.HSM_EncDecDataWithKeyCipher("1", a[0], a[1], cipher, a[5], "2", "1", null));
                break;
            }
            case "random": // len
                print("GenRandomData", s.HSM_GenRandomData(a[0]));
                break;
            default:
                // An unknown job only prints a line; no command is sent.
                System.out.println("unknown job " + args[1]);
        }
    }

    /**
     * Formats a length as at least two digits: "1234" gives "04", a 12-character value gives "12",
     * and 100 or more characters give three digits.
     */
    private static String len2(String v) {
        return v.length() < 10 ? "0" + v.length() : String.valueOf(v.length());
    }

    /**
     * Lists print through their toString, e.g. "[a, b]".
     */
    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
