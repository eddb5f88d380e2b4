/*
 * Builds control commands as a one-byte type followed by an optional payload. It also holds the
 * protocol constants for command types, acknowledgement lengths and incoming data types. Factory
 * methods make handshake commands, which have no payload, and verify commands, which carry random
 * bytes. Builder makes any other type. getBytes gives the wire form, and getLength gives its size.
 */
package app.drarorio.earpick_vga.common;

import java.security.SecureRandom;
import java.util.Random;

public class CtrlCommand {

    public static final byte CMD_TYPE_INVALID = 0x00;

    public static final byte CMD_TYPE_CAMERA = 0x01;

    public static final byte CMD_HANDSHAKE = (byte) 0xff;

    public static final byte CMD_VERIFY = (byte) 0xfe;

    public static final int HANDSHAKE_ACK_LENGTH = 12;

    public static final int VERIFY_ACK_LENGTH = 10;

    public static final int CIPHER_TEXT_LENGTH = 8;

    public static final byte[] CMD_ENABLE_CAMERA = new byte[]{1};

    public static final byte[] CMD_DISABLE_CAMERA = new byte[]{0};

    public static final int DATA_TYPE_JPEG = 1;

    public static final int DATA_TYPE_ACK = 2; // 给CMD的响应

    public static final int DATA_TYPE_CMD = 4;

    public static final int DATA_TYPE_VOLTAGE = 5;

    public static final int DATA_TYPE_ACCELERATOR = 6;

    byte type;
    byte[] payload;

    /**
     * The payload array is stored by reference, so changing the caller's array afterwards changes
     * the bytes that getBytes produces.
     */
    private CtrlCommand(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static CtrlCommand newHandshakeCmd() {
        return new CtrlCommand(CMD_HANDSHAKE, null);
    }

    /**
     * Each call draws CIPHER_TEXT_LENGTH (8) fresh bytes from SecureRandom, so the command's
     * getLength is 9.
     */
    public static CtrlCommand newVerifyCmd() {
        byte[] cipherTxt = new byte[CIPHER_TEXT_LENGTH];
        Random rand = new SecureRandom();
        rand.nextBytes(cipherTxt);
        return new CtrlCommand(CMD_VERIFY, cipherTxt);
    }

    public byte getType() {
        return type;
    }

    /**
     * One type byte plus the payload length. This matches getBytes().length: a handshake gives 1
     * and a verify gives 9.
     */
    public int getLength() {
        int len = payload != null ? payload.length : 0;
        len++; // Type length
        return len;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Byte 0 is the type and bytes 1..n are the payload. For example, type CMD_TYPE_CAMERA with
     * payload CMD_ENABLE_CAMERA yields {0x01, 0x01}.
     */
    public byte[] getBytes() {
        int len = payload != null ? payload.length : 0;
        len++; // Type placeholder
        byte[] ret = new byte[len];
        ret[0] = type; // Type
        if (payload != null)
            for (int i = 0; i != payload.length; i++)
                ret[i + 1] = payload[i]; // Payload
        return ret;
    }

    /**
     * If setType is never called, the type stays 0 (CMD_TYPE_INVALID). A null payload gives a
     * type-only command.
     */
    public static class Builder {

        byte type;
        byte[] payload;

        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public CtrlCommand create() {
            return new CtrlCommand(type, this.payload);
        }
    }
}
