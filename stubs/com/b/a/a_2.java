/*
 * Stand-in for the Bluetooth smart-card reader's SDK, which can't be had here. It plays the
 * device: the reader opens when its address is a paired Bluetooth device, and the card in it is
 * the memory image in the file that the system property "reader.card" names (a Thai ID card's
 * applet data, each field at its offset). The card is in while that file exists. Commands are
 * answered as the card answers them under T=0: 61 xx, then GET RESPONSE gives the bytes and 90 00.
 */
package com.b.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class a_2 {

    /** Hears the reader connect: its name and a status. */
    public interface a_3 {
        void a(String name, int status);
    }

    /** Hears a slot's card state: 3 when a card is in, 0 when it is taken out. */
    public interface b {
        void a(int slot, int state);
    }

    public static final String CARD_PROPERTY = "reader.card";

    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /** The shortest ATR: direct convention, T=0, no historical bytes. */
    private static final byte[] ATR = {0x3B, 0x00};

    private volatile boolean open;
    private String address;
    private String name;
    private a_3 connectListener;
    private volatile b stateListener;

    private byte[] memory;
    private boolean selected;
    private byte[] pending;

    /** Whether the reader is open. */
    public boolean a() {
        return open;
    }

    /** Opens the reader at address; true when it is a paired device and Bluetooth is on. */
    public boolean a(String address) {
        if (open && address.equalsIgnoreCase(this.address)) {
            return true;
        }
        b();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                this.address = device.getAddress();
                this.name = device.getName();
                open = true;
                watchSlot();
                if (connectListener != null) {
                    connectListener.a(name, 1);
                }
                return true;
            }
        }
        return false;
    }

    /** The open reader's name. */
    public String c() {
        return name;
    }

    /** The open reader's details. */
    public Map<String, String> d() {
        Map<String, String> details = new HashMap<String, String>();
        details.put("name", name);
        details.put("address", address);
        return details;
    }

    /** Closes the reader, powering the card off. */
    public void b() {
        open = false;
        memory = null;
    }

    public void a(a_3 listener) {
        connectListener = listener;
    }

    public void a(b listener) {
        stateListener = listener;
    }

    /** Powers the card in slot on (action 4) or off (1); false when there is no card to power. */
    public boolean b(int slot, int action) {
        memory = null;
        selected = false;
        pending = null;
        if (action != 4) {
            return true;
        }
        try {
            memory = Files.readAllBytes(cardFile().toPath());
            return open;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The powered card's ATR. */
    public byte[] c(int slot) {
        return memory == null ? null : ATR.clone();
    }

    /** Sends one APDU to the powered card; null when no card answers. */
    public byte[] a(int slot, byte[] apdu) {
        if (memory == null || !open || !cardFile().isFile()) {
            return null;
        }
        int ins = apdu[1] & 0xFF;
        if (apdu[0] == 0x00 && ins == 0xA4) {
            selected = apdu.length >= 5 + APPLET.length
                    && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + APPLET.length), APPLET);
            return selected ? hold(APPLET) : status(0x6A, 0x82);
        }
        if (apdu[0] == (byte) 0x80 && ins == 0xB0 && apdu.length == 7) {
            if (!selected) {
                return status(0x69, 0x86);
            }
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int length = apdu[6] & 0xFF;
            if (offset + length > memory.length) {
                return status(0x6B, 0x00);
            }
            return hold(Arrays.copyOfRange(memory, offset, offset + length));
        }
        if (apdu[0] == 0x00 && ins == 0xC0 && apdu.length == 5) {
            if (pending == null) {
                return status(0x69, 0x85);
            }
            byte[] data = Arrays.copyOf(pending, Math.min(pending.length, apdu[4] & 0xFF));
            pending = null;
            byte[] answer = Arrays.copyOf(data, data.length + 2);
            System.arraycopy(OK, 0, answer, data.length, 2);
            return answer;
        }
        return status(0x6D, 0x00);
    }

    /** Keeps data for GET RESPONSE and answers 61 xx. */
    private byte[] hold(byte[] data) {
        pending = data;
        return status(0x61, data.length);
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    private static File cardFile() {
        return new File(System.getProperty(CARD_PROPERTY, ""));
    }

    /** While the reader is open, tells the state listener when the card goes in or comes out. */
    private void watchSlot() {
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reported = false;
                while (open) {
                    boolean present = cardFile().isFile();
                    b listener = stateListener;
                    if (listener != null && present != reported) {
                        reported = present;
                        listener.a(0, present ? 3 : 0);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "reader-slot");
        watcher.setDaemon(true);
        watcher.start();
    }
}
