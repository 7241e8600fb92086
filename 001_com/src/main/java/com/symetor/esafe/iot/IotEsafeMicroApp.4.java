package com.symetor.esafe.iot;
import com.symetor.esafe.crypto.util.Utils;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import vot4java.runtime.Exp;
import vot4java.runtime.Frame;
import vot4java.runtime.GenericObject;
import vot4java.runtime.StubObject;

public class IotEsafeMicroApp {
	/**
     * 生成指定长度的随机数字串（不足位数右侧补'0'）
	 * @param length 结果长度，同时也是随机字节数
     * @return
     */
    private static String genAppKey(int length) {
    	// Runs a fixed instruction list: `length` random bytes are read as a signed BigInteger,
    	// made non-negative and written in base 10, then cut to the first `length` digits or
    	// padded on the right with '0'. Example, length 2: bytes {0x30, 0x39} give 12345, so "12";
    	// bytes {0x00, 0x07} give 7, so "70". With length 0 the byte array is empty and new
    	// BigInteger throws NumberFormatException.
    	Frame frame = new Frame(3, 4);
    	GenericObject argument = new GenericObject();
    	argument.setInt(length);
    	// Local 0 holds the requested length; the program reads it as the byte count, as the
    	// comparison bound and as the substring end or fill width.
    	frame.setLocal(0, argument);
    	// 虚拟机指令序列，按操作码逐条解释执行
    	int[] code = {1905972339, -2013212802, 1344804155, 1907147825, 1, -1440436475, 0, -913971831, 8, -1137621194, 2,
                -679239723, 1, -1899698134, 2, -89725916, 1905972339, -2013212802, -1899698134, 2, 1982340783,
                -1373660690, 9042970, -1348965138, 118408965, 3, 284129580, 3, -1416261247, -1440436475, 0, 1992870450,
                40, 284129580, 3, 946146498, -1440436475, 0, 1432098325, 1069005464, 284129580, 3, 1306942650,
                -1440436475, 0, 1197956097, -363905373};
        int pc = 0;
        while (true) {
        	switch (code[pc]) {
                case -2013212802:
                    {
                        frame.push(frame.peek());
                        pc++;
                        continue;
                    }
                case -1899698134:
                    {
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -1440436475:
                    {
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -1416261247:
                    {
                        int stringLength = ((String) frame.pop().getObject()).length();
                        GenericObject value = new GenericObject();
                        value.setInt(stringLength);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1373660690:
                    {
                        // Needed because new BigInteger(byte[]) reads the bytes as two's
                        // complement; without abs a leading '-' would enter the digit string.
                        Object absolute = (Object) ((BigInteger) frame.pop().getObject()).abs();
                        GenericObject value = new GenericObject();
                        value.setObject(absolute);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1348965138:
                    {
                        int radix = frame.pop().getInt();
                        Object text = (Object) ((BigInteger) frame.pop().getObject()).toString(radix);
                        GenericObject value = new GenericObject();
                        value.setObject(text);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1137621194:
                    {
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case -913971831:
                    {
                        int size = frame.pop().getInt();
                        int elementType = code[pc + 1];
                        GenericObject value = new GenericObject();
                        value.newarray(size, elementType);
                        frame.push(value);
                        pc += 2;
                        continue;
                    }
                case -679239723:
                    {
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -363905373:
                    // Return after right padding with '0'.
                    return (String) frame.pop().getObject();
                case -89725916:
                    {
                        Object bytes = frame.pop().getObject();
                        ((SecureRandom) frame.pop().getObject()).nextBytes((byte[]) bytes);
                        pc++;
                        continue;
                    }
                case 9042970:
                    {
                        GenericObject value = new GenericObject();
                        value.setInt(10);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 118408965:
                    {
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case 284129580:
                    {
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case 946146498:
                    {
                        GenericObject value = new GenericObject();
                        value.setInt(0);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1069005464:
                    // Return after truncation to `length` digits.
                    return (String) frame.pop().getObject();
                case 1197956097:
                    {
                        int totalLength = frame.pop().getInt();
                        // The fill character comes from the int 48 pushed just before, which is
                        // '0'.
                        char fillChar = frame.pop().getChar();
                        String filled = Utils.fillCharsToStringRight((String) frame.pop().getObject(), fillChar, totalLength);
                        GenericObject value = new GenericObject();
                        value.setObject(filled);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1306942650:
                    {
                        GenericObject value = new GenericObject();
                        value.setInt(48);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1344804155:
                    {
                        SecureRandom random = new SecureRandom();
                        // These two pops drop the placeholder pushed for SecureRandom and its
                        // duplicate; only the new instance stays on the stack.
                        frame.pop();
                        frame.pop();
                        GenericObject value = new GenericObject();
                        value.setObject(random);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1432098325:
                    {
                        int end = frame.pop().getInt();
                        int begin = frame.pop().getInt();
                        // The digits kept are the leading ones. This is reached only when the
                        // string is at least `length` long, so substring(0, length) stays in
                        // range.
                        Object substring = (Object) ((String) frame.pop().getObject()).substring(begin, end);
                        GenericObject value = new GenericObject();
                        value.setObject(substring);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1905972339:
                    {
                        StubObject stub = new StubObject("java.security.SecureRandom");
                        GenericObject value = new GenericObject();
                        value.setObject(stub);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1907147825:
                    {
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case 1982340783:
                    {
                        Object bytes = frame.pop().getObject();
                        BigInteger number = new BigInteger((byte[]) bytes);
                        // The same two placeholders are dropped here, after the byte array has
                        // been taken off the top.
                        frame.pop();
                        frame.pop();
                        GenericObject value = new GenericObject();
                        value.setObject(number);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1992870450:
                    {
                        // The requested length was pushed last, so it is popped first as `right`;
                        // the string length is the left operand. Only a shorter string jumps to
                        // the padding branch; an equal or longer one falls through to substring.
                        int right = frame.pop().toInt();
                        if (frame.pop().toInt() < right) {
                            pc = code[pc + 1];
                            continue;
                        }
                        pc += 2;
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * 产生秘钥
     */
    private static byte[] genSecretKey() {
        try {
		// On success, returns the encoded form of a key from a KeyGenerator initialized to 128
		// bits. A NoSuchAlgorithmException from getInstance is printed and null is returned, so
		// callers must handle null.
		Frame frame = new Frame(2, 3);
		// 虚拟机指令序列，按操作码逐条解释执行；异常统一转到第33条指令处理
		int[] code = {-682363016, -170502191, 0, 1194147046, 1215533313, 1813524837, 0, -1262578408, 16, 1601722210,
                    1, -106342312, 1, -1520149146, -534067787, -1154311730, 166821756, 0, 1590238982, -1545125511,
                    -2089020583, 0, -982141781, -1790308397, 1, -227387440, 1, -2075149362, -297646772, 2, 1302476574,
                    2, 1953326645, 80100085};
		int pc = 0;
        while (true) {
	        	switch (code[pc]) {
	        		case -2089020583:
	        			{
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case -2075149362:
	        			{
	        				Object encoded = (Object) ((SecretKey) frame.pop().getObject()).getEncoded();
	        				GenericObject value = new GenericObject();
	        				value.setObject(encoded);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -1790308397:
	        			{
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -1545125511:
	        			{
	        				int keySize = frame.pop().getInt();
	        				((KeyGenerator) frame.pop().getObject()).init(keySize);
	        				pc++;
	        				continue;
	        			}
	        		case -1520149146:
	        			((NoSuchAlgorithmException) frame.pop().getObject()).printStackTrace();
	        			pc++;
	        			continue;
	        		case -1262578408:
	        			try {
	        				// The normal path jumps to index 16, over the handler code at 9 to 15
	        				// that runs only after an exception.
	        				pc = code[pc + 1];
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				// Index 33 holds the dispatch opcode. The throwable is pushed before
	        				// the jump so the handler's first step, a store into local 1, receives
	        				// it.
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case -1154311730:
	        			return (byte[]) frame.pop().getObject();
	        		case -982141781:
	        			{
	        				Object key = (Object) ((KeyGenerator) frame.pop().getObject()).generateKey();
	        				GenericObject value = new GenericObject();
	        				value.setObject(key);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -682363016:
	        			{
	        				GenericObject value = new GenericObject();
	        				value.setObject(null);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -534067787:
	        			{
	        				GenericObject value = new GenericObject();
	        				value.setObject(null);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -297646772:
	        			{
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -227387440:
	        			{
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case -170502191:
	        			{
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -106342312:
	        			{
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 80100085:
	        			{
	        				Exp[] expTable = new Exp[1];
	        				expTable[0] = new Exp(3, 7, 9);
	        				Throwable exObj = frame.getEx();
	        				int[] relations = new int[1];
	        				for (int index = 0; index < 1; index++) {
	        					relations[index] = 0;
	        				}
	        				// The table has a single entry, and only a NoSuchAlgorithmException
	        				// marks it as matching; other throwables go to throwException or
	        				// throwError.
	        				if (exObj instanceof NoSuchAlgorithmException) {
	        					relations[0] = 1;
	        				}
	        				int handleIndex = frame.findCatchBlock(expTable, relations);
	        				if (handleIndex != -1) {
	        					// The handler prints the stack trace, pushes null and returns it.
	        					pc = expTable[handleIndex].handlerPc;
	        					continue;
	        				}
	        				if (exObj instanceof Exception) {
	        					frame.throwException();
	        					continue;
	        				}
	        				frame.throwError();
	        				continue;
	        			}
	        		case 166821756:
	        			{
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 1194147046:
	        			try {
	        				GenericObject value = new GenericObject();
	        				// This value is the algorithm name; the next opcode reads it back with
	        				// getObject and passes it to KeyGenerator.getInstance.
	        				value.setString("QUVT");
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1215533313:
	        			try {
	        				KeyGenerator generator = KeyGenerator.getInstance((String) frame.pop().getObject());
	        				GenericObject value = new GenericObject();
	        				value.setObject(generator);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1302476574:
	        			{
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 1590238982:
	        			{
	        				GenericObject value = new GenericObject();
	        				value.setInt(128);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case 1601722210:
	        			{
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case 1813524837:
	        			try {
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1953326645:
	        			return (byte[]) frame.pop().getObject();
	        		default:
	        			continue;
	        	}
        }
        } catch (Throwable undeclared) {
            // A throwable not handled inside the loop is passed to rethrow$, and whatever rethrow$
            // returns is thrown.
            throw rethrow$(undeclared);
        }
    }

}
