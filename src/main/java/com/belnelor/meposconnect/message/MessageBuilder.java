package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.log.MePOSLogger;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

/**
 * Sets the header of a GAFA message and frames it. Unless told otherwise, the message comes from
 * the host, node 3 channel 0, to which the MePOS addresses its replies.
 */
public class MessageBuilder {

	private final GAFAMessage message;
	private MePOSLogger logger;

	public MessageBuilder(GAFAMessage message) {
		this.message = message;
		message.setSourceNode((byte) 0x03);
		message.setSourceChannel((byte) 0x00);
	}

	public MessageBuilder withSourceChannel(byte channel) {
		message.setSourceChannel(channel);
		return this;
	}

	public MessageBuilder withSourceNode(byte node) {
		message.setSourceNode(node);
		return this;
	}

	public MessageBuilder withDestinyChannel(byte channel) {
		message.setDestChannel(channel);
		return this;
	}

	public MessageBuilder withDestinyNode(byte node) {
		message.setDestNode(node);
		return this;
	}

	public MessageBuilder withType(byte type) {
		message.setType(type);
		return this;
	}

	public MessageBuilder withTagNumber(int tag) {
		message.setTag((byte) tag);
		return this;
	}

	public MessageBuilder withLogger(MePOSLogger logger) {
		this.logger = logger;
		return this;
	}

	/**
	 * @return the message with its header set
	 */
	public GAFAMessage constructed() {
		return message;
	}

	/**
	 * @return the frame of the message, with a CRC and a one-byte length: the bytes to write
	 */
	public byte[] build() {
		LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);

		ByteLump[] bl = linkEncoder.processByteLump(message, 0);
		if (logger != null) {
			logger.log("Message built:" + bl[0]);
		}
		return bl[0].payload;
	}
}
