package com.symetor.esafe.iot;

import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.StringUtils;

import vot4java.runtime.Exp;
import vot4java.runtime.Frame;
import vot4java.runtime.GenericObject;
import vot4java.runtime.StubObject;

/**
 * The only entry point builds a new Frame on every call, so separate calls share no interpreter
 * state.
 */
public class IotEsafeMicroApp {
    // A small interpreter that runs a table of encoded instructions over a frame of values and returns a string.
    public static String mDecode(String arg1, String arg2) {
        try
        {
            // Locals 0 and 1 receive the two arguments before the first instruction runs. The
            // operand stack starts empty, so the first instructions must load values before
            // anything pops.
            Frame frame = new Frame(4,11);
            GenericObject local0 = new GenericObject();
            local0.setObject(arg1);
            frame.setLocal(0, local0);
            GenericObject local1 = new GenericObject();
            local1.setObject(arg2);
            frame.setLocal(1, local1);
            // Each instruction is an opcode word followed by its operands. One-operand steps
            // advance pc by 2 and two-operand steps by 3. Jumps load an absolute index into this
            // array, so inserting or removing any word shifts every later index: jump targets,
            // catch-table bounds and the fixed failure index 110 would all need updating together.
            int[] code = {-831634551, 1, -1727137485, -1316247557, 7, -409212853, -875037118, -643491910, 0, -1611036183, -476213260, 2, -1315740369, 1, -994016550, -613860733, -1616718053, 3, -2078200714, 3, -1083428067, 4, -786987181, 70616947, 5, -1866567749, 3, 1302621222, 480949242, 6, 1620396381, 91, 190759399, 2, -2136437975, -773809768, 10, -499197572, 701560107, 9, 1829226652, -537601935, 8, -1288141944, 69, -736501948, 10, -1270095570, 8, 1543897036, 120256099, 7, 1627430400, 3, 1945164280, 5, -758460386, 4, -265632407, 5, 1266425856, -90680334, 7, 324467560, -1920455925, -2106985026, 542778023, 8, 1, 918620124, 8, 2118115487, 9, 1408413393, 45, -1627710932, 5, -512673594, 88, -16703632, 5, -243251344, 367937614, -453271126, 88, -1637212388, 5, 100, -730895820, 5, 1, -1013707510, 5, -219822168, 6, 1784522015, 32, -1628665311, 1550698049, 198866216, 3, 745109930, 1811552486, -1321991509, 2, -1177246798, 2, 308204985, 1571642723, 556298252, 150249501};
            int pc = 0;
            // The loop ends only through a return step or a throwable escaping to the outer catch.
            // Many labels share an identical body. Each label is still a separate opcode the table
            // may use, so a body that looks like a copy cannot be dropped unless every use of its
            // label in code is rewritten.
            while(true)
            {
                // There is no default branch. If pc lands on a word that is not a case label,
                // nothing matches, pc stays the same and the loop spins forever, so pc must only
                // ever point at opcode words.
                switch(code[pc]) {
                    // This duplicates the top entry. peek leaves it in place, so the stack grows
                    // by one. The step at 1227 does the same.
                    case -2136437975: {
                        try {
                            frame.push(frame.peek());
                            pc++;
                        }catch(java.lang.Exception e){
                            // The failure path does three things before jumping to index 110: it
                            // pushes the throwable as a value, records the failing pc, and saves
                            // the throwable on the frame. The step at 110 reads this saved state
                            // to choose a handler, so all three calls must happen before the jump.
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            // Every guarded step sends failures to this same index 110, so the
                            // catch-table step must stay at exactly that position in code.
                            pc = 110;
                        }catch(java.lang.Error e){
                            // Errors take the same path as exceptions, except that they are saved
                            // with setError instead of setEx.
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -2106985026: {
                        try {
                            // Entries are popped in reverse push order: value on top, then index,
                            // then the array reference. The array must therefore be pushed first
                            // and the value last.
                            GenericObject idx2 = frame.pop();
                            GenericObject idx1 = frame.pop();
                            GenericObject idx0 = frame.pop();
                            Object idx3 = idx0.getObject();
                            // Only byte and boolean arrays are written. For any other array type
                            // nothing is stored, no error is raised, and pc still advances.
                            if (idx3 instanceof byte[])
                                ((byte[])idx3)[idx1.getInt()] = (byte)idx2.getByte();
                            if (idx3 instanceof boolean[])
                                ((boolean[])idx3)[idx1.getInt()] = (boolean)idx2.getBoolean();
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is a load step: the operand is a local index and the entry found there
                    // is pushed. Many labels share this body.
                    case -2078200714: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value is narrowed with a (byte) cast, which keeps only the low 8
                    // bits of what getByte returns, and is pushed as a new entry.
                    case -1920455925: {
                        try {
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setByte((byte)x.getByte());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1866567749: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1727137485: {
                        try {
                            // A popped value that is not a String throws ClassCastException here
                            // and goes to index 110.
                            String x = (String)(String)frame.pop().getObject();
                            // The checkEmpty result is pushed as a boolean entry, ready for a
                            // conditional branch step to pop.
                            boolean idx0 = (boolean)StringUtils.checkEmpty(x);
                            GenericObject x2 = new GenericObject();
                            x2.setBoolean(idx0);
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This adds the second operand to the int local named by the first operand,
                    // without touching the stack, then skips both operands. The steps at 535 and
                    // 1022 behave the same way.
                    case -1637212388: {
                        try {
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1628665311: {
                        try {
                            // This pushes a StubObject that carries only a class name, not a
                            // String value.
                            StubObject idx1 = new StubObject("java.lang.String");
                            GenericObject idx0 = new GenericObject();
                            idx0.setObject(idx1);
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1627710932: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This stores the popped entry itself in the named local, unlike the int-store
                    // steps, which store a new converted entry.
                    case -1616718053: {
                        try {
                            GenericObject x = frame.pop();
                            frame.setLocal(code[pc + 1], x);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1611036183: {
                        try {
                            String x = (String)frame.pop().getObject();
                            // getBytes() with no argument uses the platform default charset, so
                            // the bytes for non-ASCII text depend on the running JVM. A null
                            // string throws NullPointerException and goes to index 110.
                            byte[] idx0 = (byte[])x.getBytes();
                            GenericObject x2 = new GenericObject();
                            x2.setObject(idx0);
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This store has no per-step catch, and neither do the plain load at 359, the
                    // print step, the empty-string push at 1247 and two of the return steps. Their
                    // failures skip the catch table and go straight to the outer handler.
                    case -1321991509: {
                        GenericObject x = frame.pop();
                        frame.setLocal(code[pc + 1], x);
                        pc += 2;
                        break; }
                    // This is branch-if-zero. It pops one value and jumps to the absolute index in
                    // its operand when the value reads as 0; otherwise it steps over the operand.
                    case -1316247557: {
                        try {
                            int x1 = (int)frame.pop().toInt();
                            if (x1 == 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1315740369: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is an unconditional jump to the absolute index in the operand, with no
                    // stack effect. The step at 1253 does the same.
                    case -1288141944: {
                        try {
                            pc = code[pc + 1];
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1270095570: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1177246798:
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        break;
                    case -1083428067: {
                        try {
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1013707510: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same String-to-bytes step as the one at 247, and its charset
                    // dependence is the same.
                    case -994016550: {
                        try {
                            String x2 = (String)frame.pop().getObject();
                            byte[] idx0 = (byte[])x2.getBytes();
                            GenericObject x = new GenericObject();
                            x.setObject(idx0);
                            frame.push(x);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is another return step with the same rule: it is unguarded and casts to
                    // String.
                    case -875037118: {
                        Object x1 = frame.pop().getObject();
                        return (String)(String)x1;
                    }
                    case -831634551: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the int constant 0 and takes no operand. The step at 1342 does
                    // the same.
                    case -786987181: {
                        try {
                            GenericObject x1 = new GenericObject();
                            x1.setInt(0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -773809768: {
                        try {
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -758460386: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -736501948: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -730895820: {
                        try {
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -643491910: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -613860733: {
                        try {
                            byte[] arg = (byte[])(byte[])frame.pop().getObject();
                            // The popped byte array is decoded with the package's Base64 helper
                            // and the result is pushed as an object entry. A failed cast or any
                            // exception from decode goes to index 110.
                            byte[] x2 = (byte[])Base64.decode(arg);
                            GenericObject x1 = new GenericObject();
                            x1.setObject(x2);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value is converted with toInt and stored as a fresh int entry in
                    // the local named by the operand. The local therefore never holds the popped
                    // entry itself. The steps at 838, 861, 999 and 1046 do the same.
                    case -537601935: {
                        try {
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This jumps when the popped value is 0 or negative. For example, -3 and 0
                    // both jump, while 1 falls through to pc + 2.
                    case -512673594: {
                        try {
                            int x2 = (int)frame.pop().toInt();
                            if (x2 <= 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the length of the popped array as an int. A value that is not an
                    // array fails and goes to index 110.
                    case -499197572: {
                        try {
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setInt(x.arrayLength());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -476213260: {
                        try {
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This jumps when the popped value is non-zero, the opposite test of the
                    // branch-if-zero step.
                    case -453271126: {
                        try {
                            int x2 = (int)frame.pop().toInt();
                            if (x2 != 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes a new entry holding the empty string. The step at 1247 does the
                    // same without a per-step catch.
                    case -409212853: {
                        try {
                            GenericObject idx1 = new GenericObject();
                            idx1.setString("");
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -265632407: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the int constant 100, which is fixed in the step rather than
                    // read from an operand.
                    case -243251344: {
                        try {
                            GenericObject x = new GenericObject();
                            x.setInt(100);
                            frame.push(x);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -219822168: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -90680334: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -16703632: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 70616947: {
                        try {
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 120256099: {
                        try {
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This step looks up the throwable saved by the failing step in a two-entry
                    // catch table. findCatchBlock returns the index of a matching entry or -1, and
                    // the matched entry's handlerPc becomes the next pc.
                    case 150249501: {
                        // The entries must stay in the same order as the flags in bitArray0,
                        // because the flag index and the table index are read as the same
                        // position.
                        Exp[] table0 = new Exp[2];
                        table0[0] = new Exp(0, 5, 103);
                        table0[1] = new Exp(7, 102, 103);
                        Throwable ex = frame.getEx();
                        // There is one flag per table entry, and a flag of 1 marks an entry as
                        // able to accept the saved throwable. Both flags are set by the same
                        // Exception test, so for an Error both stay 0 and no entry can match.
                        int[] bitArray0 = new int[2];
                        for (int i = 0 ; i < 2; i++)
                            bitArray0[i] = 0;
                        if (ex instanceof java.lang.Exception)
                            bitArray0[0] = 1;
                        if (ex instanceof java.lang.Exception)
                            bitArray0[1] = 1;
                        int catchIdx = frame.findCatchBlock(table0, bitArray0);
                        // A result of -1 means no entry accepted the failure. It is then handed
                        // back to the frame to throw, and whatever leaves the loop reaches the
                        // outer catch.
                        if (catchIdx != -1)
                            pc = table0[catchIdx].handlerPc;
                        else {
                            // The Exception test picks between the two throw calls, so anything
                            // that is not an Exception goes through throwError.
                            if (ex instanceof java.lang.Exception)
                                frame.throwException();
                            else frame.throwError();
                        }
                        break; }
                    case 190759399: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 198866216: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value must be an Exception object, such as the one pushed by a
                    // failure path. Its stack trace is printed and execution continues with the
                    // next word.
                    case 308204985: {
                        GenericObject x1 = frame.pop();
                        java.lang.Exception obj0 = (java.lang.Exception)x1.getObject();
                        obj0.printStackTrace();
                        pc++;
                        break; }
                    // The right operand is popped first, so the result is the lower entry XOR the
                    // top entry; for example, 90 ^ 60 = 102. The result is always pushed as a new
                    // int entry.
                    case 324467560: {
                        try {
                            GenericObject idx0 = frame.pop();
                            GenericObject x = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x.getInt() ^ idx0.getInt());
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the lower entry modulo the top entry. Java's % takes the sign of
                    // the dividend, so -7 % 100 is -7 and 7 % -100 is 7.
                    case 367937614: {
                        try {
                            GenericObject idx0 = frame.pop();
                            GenericObject x = frame.pop();
                            GenericObject x2 = new GenericObject();
                            // A zero divisor throws ArithmeticException, which is routed to index
                            // 110 like any other step failure.
                            x2.setInt(x.getInt() % idx0.getInt());
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 480949242: {
                        try {
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 542778023: {
                        try {
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This ends the run with the popped value. A null value returns null, and a
                    // value that is not a String throws ClassCastException straight to the outer
                    // catch.
                    case 556298252: {
                        Object arg = frame.pop().getObject();
                        return (String)(String)arg;
                    }
                    case 701560107: {
                        try {
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 745109930: {
                        try {
                            GenericObject arg = frame.pop();
                            byte[] idx1 = (byte[])(byte[])arg.getObject();
                            // new String(byte[]) also decodes with the platform default charset.
                            // It only reverses the getBytes steps exactly when both run under the
                            // same default.
                            String idx0 = (String)new String(idx1);
                            // After the array, two more entries are popped and discarded. This
                            // step therefore needs at least three values on the stack, and only
                            // the new String is pushed back.
                            frame.pop();
                            frame.pop();
                            GenericObject x1 = new GenericObject();
                            x1.setObject(idx0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 918620124: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1266425856: {
                        try {
                            GenericObject idx2 = frame.pop();
                            // The index is popped before the array reference, so the array must
                            // lie below the index on the stack.
                            int idx3 = (int)idx2.toInt();
                            GenericObject x1 = frame.pop();
                            GenericObject idx1 = new GenericObject();
                            Object val0 = x1.getObject();
                            // Byte and boolean arrays are read. For any other type, the entry
                            // pushed is a fresh GenericObject on which no value was ever set.
                            if (val0 instanceof byte[]) {
                                idx1.setByte((byte)((byte[])val0)[idx3]);
                            }
                            if (val0 instanceof boolean[]) {
                                idx1.setBoolean((boolean)((boolean[])val0)[idx3]);
                            }
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1302621222: {
                        try {
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setInt(x.arrayLength());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The top of the stack is the right operand and the entry under it is the
                    // left. With 3 pushed before 5, the test is 3 < 5 and the jump is taken.
                    // Swapping the two pops would invert the comparison.
                    case 1408413393: {
                        try {
                            int x2 = (int)frame.pop().toInt();
                            GenericObject x1 = frame.pop();
                            int idx0 = (int)x1.toInt();
                            if (idx0 < x2) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same array read as the step at 1116, with the same pop order and
                    // the same handling of other array types.
                    case 1543897036: {
                        try {
                            GenericObject idx2 = frame.pop();
                            int idx3 = (int)idx2.toInt();
                            GenericObject x = frame.pop();
                            GenericObject idx1 = new GenericObject();
                            Object val0 = x.getObject();
                            if (val0 instanceof byte[]) {
                                idx1.setByte((byte)((byte[])val0)[idx3]);
                            }
                            if (val0 instanceof boolean[]) {
                                idx1.setBoolean((boolean)((boolean[])val0)[idx3]);
                            }
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1550698049: {
                        try {
                            frame.push(frame.peek());
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1571642723: {
                        GenericObject idx0 = new GenericObject();
                        idx0.setString("");
                        frame.push(idx0);
                        pc++;
                        break; }
                    case 1620396381: {
                        try {
                            pc = code[pc + 1];
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1627430400: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same compare-and-jump as the step at 1170, again popping the
                    // right operand first.
                    case 1784522015: {
                        try {
                            int x2 = (int)frame.pop().toInt();
                            GenericObject x1 = frame.pop();
                            int idx0 = (int)x1.toInt();
                            if (idx0 < x2) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the only return step with its own catch. A failed cast here is
                    // recorded like any guarded step failure, with pc set to 110, instead of
                    // leaving the method.
                    case 1811552486: {
                        try {
                            Object arg0 = frame.pop().getObject();
                            return (String)(String)arg0;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        // a failed return runs on into the store-to-local step
                        GenericObject x = frame.pop();
                        frame.setLocal(code[pc + 1], x);
                        pc += 2;
                        break; }
                    case 1829226652: {
                        try {
                            GenericObject x1 = new GenericObject();
                            x1.setInt(0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1945164280: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 2118115487: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                }
            }
        }
        catch (Throwable throwable) {
            // Every throwable that leaves the loop passes through rethrow$ here. That includes
            // throwables from the catch-table step and from the steps that have no catch of their
            // own.
            throw rethrow$(throwable);
        }
    }
    }
