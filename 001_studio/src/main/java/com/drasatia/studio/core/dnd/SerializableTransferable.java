package com.drasatia.studio.core.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Little {@link Transferable} implementation for {@link Serializable}s.
 * When {@link #getTransferData(DataFlavor)} is called, a deep clone of the wrapped
 * {@link Serializable} is returned, thus avoiding that different components respectively
 * threads have access to the same underlying mutable object.
 */
public class SerializableTransferable implements Transferable {

    private final Serializable mSerializable;

    public SerializableTransferable(Serializable pSerializable) {
        Validate.notNull(pSerializable, "Serializable may not be null.");
        mSerializable = pSerializable;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Uses the runtime class, so a subclass instance advertises the subclass flavor.
        return new DataFlavor[]{getDataFlavor(mSerializable.getClass())};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor pFlavor) {
        // Requires the exact representation class: a flavor for a superclass or interface of the
        // object is refused, and a null flavor is refused.
        return pFlavor != null && mSerializable.getClass().equals(pFlavor.getRepresentationClass());
    }

    @Override
    public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(pFlavor)) {
            throw new UnsupportedFlavorException(pFlavor);
        }
        // Each call serializes and deserializes a new copy. The whole object graph must be
        // serializable, otherwise this fails at transfer time rather than at construction.
        return SerializationUtils.clone(mSerializable);
    }

    public static DataFlavor getDataFlavor(Class<? extends Serializable> pClass) {
        Validate.notNull(pClass, "Class may not be null.");
        // The flavor has MIME type application/x-java-serialized-object, and the class's simple
        // name is used as the presentable name.
        return new DataFlavor(pClass, pClass.getSimpleName());
    }

    @Override
    public String toString() {
        // Shows the wrapped object's fields, one per line, not the wrapper's.
        return ToStringBuilder.reflectionToString(mSerializable, ToStringStyle.MULTI_LINE_STYLE);
    }

}
