/*
 * Validates and frames a request to the security module to verify an ARQC or generate an ARPC for
 * an IC card, using a key found by node application, node ID and a fixed key type. The constructor
 * checks the algorithm flag, the card type, the factors, the ARQC and its data, and an ARC when
 * the mode asks for one, and it throws Exception on the first failure. getCommand reads the key
 * token and builds the whole frame, choosing the "64" layout when algFlag is "2". getCommand1,
 * getToken and getCommand2 give the same content as a header, a token and a trailer.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_VM extends HSMCommandIC {
	
		private String algFlag;
		private String icCardType;
		private String cardFactor;
		private String sessionFactor;
		private String arqcDataLen;
		private String arqcData;
		private String ARQC;
		private String ARC;
		private String nodeApp;
		private String nodeID;
		private final String keyType="";
		/**
		 * Mode starts at "1"; the full constructor replaces it with the caller's value.
		 */
		private String mode="1";

		public Concrete_VM(String Mode,String NodeApp,String NodeID,String AlgFlag,
				String ICCardType, String CardFactor,
				String SessionFactor, 
				String ARQCDataLen, String ARQCData, 
				String ARQC, String ARC) throws Exception {
			this.mode=Mode;
			if(null == AlgFlag){
				throw new Exception("");
			}else if (AlgFlag.equals("1") || AlgFlag.equals("2")) {
				this.algFlag = AlgFlag;
			} else {
				throw new Exception("" + AlgFlag);
			}
			if(null == ICCardType){
				throw new Exception("");
			} else if(ICCardType.equals("1")|| ICCardType.equals("2")||ICCardType.equals("3")){
				this.icCardType = ICCardType;
			}else {
				throw new Exception("icCardType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + ICCardType);
			}
			// Algorithm "2" cannot be combined with card type "3".
			if(AlgFlag.equals("2") && ICCardType.equals("3")){
				throw new Exception("");
			}
			CommandUtil.CheckHexStrLen("cardFactor",CardFactor,16);
			CommandUtil.CheckHexStrLen("sessionFactor", SessionFactor, 4);
			// ARQCDataLen is 1 to 4 digits, and ARQCData must carry two hex characters per counted
			// byte, so "32" requires 64 characters.
			CommandUtil.CheckDigit("arqcDataLen", ARQCDataLen, 1, 4);
			CommandUtil.CheckHexStr("", ARQCData);
			if( Integer.valueOf(ARQCDataLen)*2 != ARQCData.length()){
				throw new Exception("");
			}
			CommandUtil.CheckHexStrLen("", ARQC, 16);
			// The ARC must be 4 hex characters and is checked and kept only when Mode ends in "1"
			// or "2"; otherwise it stays null.
			if(Mode.endsWith("1") || Mode.endsWith("2")){
				CommandUtil.CheckHexStrLen("", ARC, 4);
				this.ARC=ARC;
			}
			this.cardFactor = CardFactor;
			this.sessionFactor = SessionFactor;
			this.arqcDataLen = ARQCDataLen;
			this.arqcData = ARQCData;
			this.ARQC=ARQC;
			checkNotNull("nodeApp", NodeApp);
			checkNotNull("nodeID", NodeID);
			this.nodeApp = NodeApp;
			this.nodeID=NodeID;
		}

		public Concrete_VM() {
		}

		@Override
		public byte[] getCommand() {
			byte[] send;
			// algFlag "1" selects the "DES" token class and the getCommandVM layout; "2" selects
			// the other class and getCommand64.
			String classid = (algFlag.equals("1")) ? "DES" : "";
			byte[] token = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
			if(algFlag.equals("1")){
				send = getCommandVM( token);
			}else{
				send = getCommand64(  token);
			}
			return send;
		}

		private byte[] getCommandVM( byte[] token) {
			ByteBuffer bb = ByteBuffer.allocate(9704);
			bb.put(("").getBytes());
			bb.put(icCardType.getBytes());
			bb.put(mode.getBytes());
			bb.put(CommandUtil.getKeyTypeCode(keyType));
			bb.put((byte)0x00);
			bb.put(token);
			bb.put(cardFactor.getBytes());
			// For card type "2" this layout leaves out the session factor, while getCommand64
			// always includes it.
			if(!icCardType.equals("2")){
				bb.put(sessionFactor.getBytes());
			}
			bb.put(ARQC.getBytes());
			bb.put(paddingToByteArray(arqcDataLen, 4));
			bb.put(arqcData.getBytes());
			// Appending the ARC relies on the constructor having stored it. Modes "1" and "2" end
			// in those digits, so the ARC is always set when this branch runs.
			if(mode.equals("1")|| mode.equals("2")){
				bb.put(this.ARC.getBytes());
			}
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}

		private byte[] getCommand64( byte[] token) {
			ByteBuffer bb = ByteBuffer.allocate(9704);
			bb.put(("64").getBytes());
			bb.put(icCardType.getBytes());
			bb.put(mode.getBytes());
			bb.put(CommandUtil.getKeyTypeCode(keyType));
			bb.put((byte)0x00);
			bb.put(token);
			bb.put(cardFactor.getBytes());
			bb.put(sessionFactor.getBytes());
			bb.put(ARQC.getBytes());
			bb.put(paddingToByteArray(arqcDataLen, 4));
			bb.put(arqcData.getBytes());
			if(mode.equals("1")|| mode.equals("2")){
				bb.put(this.ARC.getBytes());
			}
			bb.flip();
			byte[] send = new byte[bb.limit()];
			bb.get(send);
			bb.clear();
			return send;
		}
		
		@Override
		public byte[] getAuth() {
			String funName="VerifyARQC";
			// Mode "1" is authorized as ARPC generation, and every other mode as ARQC
			// verification.
			if(this.mode.equals("1")){
				funName="GenARPC";
			}
			return getAuth(nodeApp ,funName);
		}
		
		@Override
		public byte[] getCommand1() {
			
			byte[] send;
				if(algFlag.equals("1")){
				StringBuilder sb = new StringBuilder();
				sb.append("");
				sb.append(icCardType);
				sb.append(mode);
				sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
					send = sb.toString().getBytes();
				} else{
					StringBuilder sb = new StringBuilder();
					// For algorithm "2" the header opens with "64", which matches getCommand64.
					sb.append("64");
					sb.append(icCardType);
					sb.append(mode);
					sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
					send = sb.toString().getBytes();
				}
				return send;
			}
		
		@Override
		public byte[] getToken() {
			byte[] token;
			String classid = (algFlag.equals("1")) ? "DES" : "";
			token = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
			return token;
		}
		
		@Override
		public byte[] getCommand2() {
			byte[] send;
				if(algFlag.equals("1")){
				StringBuilder sb = new StringBuilder();
				sb.append(cardFactor);
				// The card-type rule is the same as in getCommandVM, so the split trailer matches
				// the single-frame layout.
				if(!icCardType.equals("2")){
					sb.append(sessionFactor);
				}
				sb.append(ARQC);
				sb.append(new String(paddingToByteArray(arqcDataLen, 4)));
				
				sb.append(arqcData);
				if(mode.equals("1")|| mode.equals("2")){
				sb.append(this.ARC);
				}
				send = sb.toString().getBytes();
				}else{
					StringBuilder sb = new StringBuilder();
					sb.append(cardFactor);
					sb.append(sessionFactor);
					sb.append(ARQC);
					sb.append(new String(paddingToByteArray(arqcDataLen, 4)));
					sb.append(arqcData);
					if(mode.equals("1")|| mode.equals("2")){
						sb.append(this.ARC);
					}
					send = sb.toString().getBytes();
					}
				return send;
			}
		}
