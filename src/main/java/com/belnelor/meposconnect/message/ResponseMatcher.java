/*
 * Turns raw bytes from the MePOS into a single response. A link decoder with CRC checking and
 * one-byte lengths splits the buffer into frames. Each frame is parsed as a GAFAMessage and mapped
 * by type to a response. The list is then reduced by priority: PRINTER_STATUS_OK first, then the
 * first acknowledgement, then the first response.
 */
package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.ArrayList;
import java.util.List;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

public class ResponseMatcher {
	
	private LinkDecoder16 linkDecoder;
	private MePOSLogger mLogger;
	
	private static final int POS_IO_CONTROL_STATE = 6;
	
	public ResponseMatcher(MePOSLogger mLogger) {
		this.mLogger = mLogger;
		this.linkDecoder = new LinkDecoder16();
		this.linkDecoder.setCRCEnable(true);
		this.linkDecoder.setLengthSize(1);
	}
	
	public MePOSMessageResponse processResponseFromMePOS(byte[] buffer) {
		// A length can't be negative, so this only catches an empty array; a null buffer throws.
		if (buffer.length <= 0) {
			return MePOSMessageResponse.UNKNOWN;
		}

		ByteLump byteLump = new ByteLump(buffer);
		ByteLump[] processedByteLumps = linkDecoder.processByteLump(byteLump, 0);

		List<MePOSMessageResponse> responses = new ArrayList<>();

		for (ByteLump lump : processedByteLumps) {
			GAFAMessage incoming = new GAFAMessage(lump.payload);

			byte messageType = incoming.getType();
			byte[] messageSpecific = incoming.getMessageSpecificContent();
			switch (messageType) {
			case GAFAMessage.SETIOSTATE:
				responses.add(processIOState(messageSpecific));
				break;
			case GAFAMessage.SWITCHDATA:
				responses.add(processSwitchData(incoming));
				break;
			case GAFAMessage.GETPCONTROL:
				responses.add(processPortControlState(messageSpecific));
				break;
			case GAFAMessage.GETSYSINFO:
				responses.add(processSysInfo(messageSpecific));
				break;
			default:
				responses.add(MePOSMessageResponse.UNKNOWN);
				break;
			}
		}

		// A printer status of OK outranks any acknowledgement in the same buffer.
		if(containsPrinterStatusOk(responses)) {
			return MePOSMessageResponse.PRINTER_STATUS_OK;
		}
		
		for(MePOSMessageResponse response: responses) {
			if(isAcknowledged(response)) {
				return response;
			}
		}
		
		// When nothing is acknowledged, for example a lone PRINTER_STATUS_NOT_READY, the first
		// response is returned. If the decoder yields no frames, this falls through to UNKNOWN.
		if(responses.size() > 0) {
			return responses.get(0);
		}
		
		return MePOSMessageResponse.UNKNOWN;
	}
	
	/**
	 * Checks whether the responses contain PRINTER_STATUS_OK.
	 * @param responses
	 * @return
	 */
	private boolean containsPrinterStatusOk(List<MePOSMessageResponse> responses) {
		for(MePOSMessageResponse response: responses) {
			if(response == MePOSMessageResponse.PRINTER_STATUS_OK) {
				return true;
			}
		}
		
		return false;
	}

	private MePOSMessageResponse processSwitchData(GAFAMessage message) {
		// A SWITCHDATA that is a command rather than a reply is reported as a printer error.
		if (message.isCommand()) {
			return MePOSMessageResponse.ERROR_PRINTER_NOT_OK;
		}
		return MePOSMessageResponse.PRINT_ACKNOWLEDGED;
	}

	private MePOSMessageResponse processIOState(byte[] messageSpecific) {		
		return MePOSMessageResponse.IO_CHANGE_OK;
	}

	private MePOSMessageResponse processPortControlState(byte[] messageSpecific) {
		// Any port control payload other than exactly 18 bytes is reported as UNKNOWN.
		if (messageSpecific.length != 18) {
			return MePOSMessageResponse.UNKNOWN;
		}
		
		// Reads bit 2 of byte 6: 0x04 gives (4 >> 2) & 1 = 1, which is OK, and 0x03 gives 0, which
		// is not ready. Sign extension of a byte like 0x84 only fills high bits, so bit 2 still
		// reads 1.
		int printerStatus = (messageSpecific[POS_IO_CONTROL_STATE] >> 2) & 1;
		MePOSMessageResponse response = MePOSMessageResponse.UNKNOWN;
		
		if (printerStatus == 1) {
			response = MePOSMessageResponse.PRINTER_STATUS_OK;
		} else {
			response = MePOSMessageResponse.PRINTER_STATUS_NOT_READY;
		}
		
		return response;
	}

	public MePOSMessageResponse processSysInfo(byte[] messageSpecific) {
		return MePOSMessageResponse.UNKNOWN;
	}

	public boolean isAcknowledged(MePOSMessageResponse response) {

		// Only these three responses count as acknowledgements for the selection in
		// processResponseFromMePOS.
		if (response == MePOSMessageResponse.PRINT_ACKNOWLEDGED || response == MePOSMessageResponse.WIFI_ACKNOWLEDGED || response == MePOSMessageResponse.IO_CHANGE_OK) {
			return true;
		}

		return false;
	}
}
