// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// a stand-in sound device (no audio is played or recorded).
package org.linphone.core;

public class AudioDevice {
    public enum Type { Microphone, Earpiece, Speaker }
    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    final Type type;

    AudioDevice(Type type) { this.type = type; }

    public Type getType() { return type; }

    public boolean hasCapability(Capabilities c) {
        return (type == Type.Microphone) == (c == Capabilities.CapabilityRecord);
    }
}
