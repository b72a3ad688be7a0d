package com.drasatia.swing.binding;

/**
 * A binding that does the bind/read/write cycle and leaves to subclasses only how the value goes
 * from the bean to the component ({@link #readImpl(Object)}) and back ({@link #writeImpl(Object)}),
 * how the component is made (not) editable, and whether its value is valid. Subclasses call
 * {@link #edited()} when the user changes the component.
 */
public abstract class DefaultBinding<T> extends AbstractBinding<T> {

    private T mBean;

    public void bind(T pBean) {
        // Only an unbound binding may be bound; bind twice without unbind throws.
        if (getState() != BindingState.UNBOUND) {
            throw new IllegalStateException("already bound");
        }
        mBean = pBean;
        readBean();
    }

    public T unbind() {
        checkBound();
        final T bean = mBean;
        mBean = null;
        // Only the state changes; the component still shows the last value.
        setState(BindingState.UNBOUND);
        return bean;
    }

    public T getBean() {
        return mBean;
    }

    public void read() {
        checkBound();
        readBean();
    }

    public void write() {
        checkBound();
        // An unedited value is not written; the state is recomputed either way, so an unedited
        // invalid value stays BOUND_UNEDITED_INVALID.
        if (isModified()) {
            writeTo(mBean);
        }
        // Reached only if writeTo did not throw, so an invalid edit stays edited.
        setStateFromValidity(false);
    }

    public void writeTo(T pBean) {
        writeTo(pBean, false);
    }

    public void writeTo(T pBean, boolean pIgnoreInvalid) {
        checkBound();
        // Unedited values are skipped, even when writing to another bean.
        if (!isModified()) {
            return;
        }
        if (!pIgnoreInvalid && !getState().isValid()) {
            throw new IllegalStateException("binding is not valid: " + getState());
        }
        // Events are ignored in case writeImpl touches the component, so writing does not count as
        // an edit.
        setIgnoreEvents(true);
        try {
            writeImpl(pBean);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass unchanged; checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("unable to write " + pBean, e);
        } finally {
            setIgnoreEvents(false);
        }
    }

    @Override
    public void setReadOnly(boolean pReadOnly) {
        super.setReadOnly(pReadOnly);
        if (pReadOnly) {
            disable();
        } else {
            enable();
        }
    }

    /**
     * To be called when the user has changed the component: the binding is then edited.
     */
    protected void edited() {
        // Changes while unbound, or made by the binding itself while events are ignored, do not
        // make it edited.
        if (!isIgnoreEvents() && getState() != BindingState.UNBOUND) {
            setStateFromValidity(true);
        }
    }

    /**
     * @return whether the value in the component may be written; this implementation: true.
     */
    protected boolean isValid() {
        return true;
    }

    private void readBean() {
        // readImpl changes the component and its listeners call edited; ignoring events keeps the
        // read from counting as an edit.
        setIgnoreEvents(true);
        try {
            readImpl(mBean);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("unable to read " + mBean, e);
        } finally {
            setIgnoreEvents(false);
        }
        // After a read the state is unedited, valid or invalid according to isValid.
        setStateFromValidity(false);
    }

    private void setStateFromValidity(boolean pModified) {
        setState(BindingStateHelper.getBindingStateFromValidAndModified(isValid(), pModified));
    }

    private void checkBound() {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }
    }

    /**
     * Makes the component editable.
     */
    protected abstract void enable();

    /**
     * Makes the component read-only.
     */
    protected abstract void disable();

    protected abstract void readImpl(T pBean) throws Exception;

    protected abstract void writeImpl(T pBean) throws Exception;
}
