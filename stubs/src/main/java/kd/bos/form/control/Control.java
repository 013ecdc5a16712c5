// Stand-in for the host platform (kd.bos): a control of a form, with the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        listeners.stream().filter(type::isInstance).forEach(l -> result.add((T) l));
        return result;
    }
}
