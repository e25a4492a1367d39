// Stand-in for the phone's WMA (JSR 120) API, which no registry serves: only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
