// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// what a call offers or answers; the audio direction goes into its SDP, the rest is kept.
package org.linphone.core;

public class CallParams {
    boolean audio = true, video, mic = true, lowBandwidth;
    MediaDirection direction = MediaDirection.SendRecv;
    MediaEncryption encryption = MediaEncryption.None;
    AudioDevice input, output;

    public void setAudioEnabled(boolean on) { audio = on; }
    public void setVideoEnabled(boolean on) { video = on; }
    public void setMicEnabled(boolean on) { mic = on; }
    public void setLowBandwidthEnabled(boolean on) { lowBandwidth = on; }
    public void setAudioDirection(MediaDirection d) { direction = d; }
    public void setMediaEncryption(MediaEncryption e) { encryption = e; }
    public void setInputAudioDevice(AudioDevice d) { input = d; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }
}
