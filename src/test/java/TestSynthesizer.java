import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A stand-in sound device for machines without one: a MIDI synthesizer that opens and takes every
 * message silently, so the host's MIDI player can realize and start. Surefire selects it through
 * the javax.sound.midi.Synthesizer and javax.sound.midi.Receiver properties.
 */
public class TestSynthesizer extends MidiDeviceProvider {
    /**
     * The empty braces make an anonymous subclass, because the MidiDevice.Info constructor is
     * protected.
     */
    static final MidiDevice.Info INFO = new MidiDevice.Info("Test synthesizer", "tests", "silent", "1") {
    };

    private static final Synthesizer DEVICE = (Synthesizer) Proxy.newProxyInstance(
            TestSynthesizer.class.getClassLoader(), new Class<?>[] {Synthesizer.class}, new InvocationHandler() {
                private boolean open;

                public Object invoke(Object proxy, Method m, Object[] args) {
                    String name = m.getName();
                    if (name.equals("open") || name.equals("close")) {
                        // A single flag serves every caller of this shared device; close after
                        // open reports closed.
                        open = name.equals("open");
                    } else if (name.equals("isOpen")) {
                        return open;
                    } else if (name.equals("getDeviceInfo")) {
                        return INFO;
                    } else if (name.equals("getReceiver")) {
                        // Each call hands out a fresh receiver that drops every message.
                        return new Receiver() {
                            public void send(MidiMessage message, long timeStamp) {
                            }

                            public void close() {
                            }
                        };
                    } else if (m.getReturnType() == int.class) {
                        // A proxy method with a primitive return type cannot return null, so int,
                        // long and boolean methods get a placeholder value instead.
                        return -1;
                    } else if (m.getReturnType() == long.class) {
                        return -1L;
                    } else if (m.getReturnType() == boolean.class) {
                        return false;
                    }
                    return null;
                }
            });

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    /**
     * The argument is ignored, so any Info yields the same single device.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        return DEVICE;
    }
}
