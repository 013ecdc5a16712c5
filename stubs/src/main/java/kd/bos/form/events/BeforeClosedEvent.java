// Stand-in for the host platform (kd.bos): a form is about to close; the source is its root control.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
