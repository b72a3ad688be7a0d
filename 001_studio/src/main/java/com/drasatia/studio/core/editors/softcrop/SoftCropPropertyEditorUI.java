/*
 * Edits a JSON property holding one crop per image representation, shown as a wrapping row of
 * crop-mask panels over the bound image. The init methods depend on one another in order:
 * initModels fills mRepresentations, initComponents builds mRoot and one panel per representation,
 * initListeners registers on mRoot, and initLayout adds the panels. The listeners sync both ways:
 * a representation's "crop" change writes its entry into the binding's map, and a binding "value"
 * change pushes each named sub-map back into its representation, with mIgnoreEvents stopping the
 * echo. Crop-mask or rotation edits and some image replacements clear every crop; brightness,
 * sharpness, contrast or display-image changes only reload the pictures. dispose removes the
 * listeners that initListeners added.
 */
package com.drasatia.studio.core.editors.softcrop;

import com.drasatia.common.util.JSONMap;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.binding.JSONPropertyBinding;
import com.drasatia.studio.core.editors.ImagePropertyEditorUI;
import com.drasatia.studio.core.image.ImageEdit;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ScrollableArea;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.layout.WrappingFlowLayout;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;

public class SoftCropPropertyEditorUI implements PropertyEditorUI {
    private final JSONPropertyBinding mBinding;
    private final ImagePropertyBinding mImageBinding;

    /**
     * Filled once in initModels; mCropUIs holds one panel per entry, in the same order.
     */
    private final List<Representation> mRepresentations = new ArrayList<Representation>();
    private final List<CropMaskWithLabelUI> mCropUIs = new ArrayList<CropMaskWithLabelUI>();

    private JComponent mRoot;
    private PropertyChangeListener mBindingListener;
    private PropertyChangeListener mReadOnlyListener;
    private PropertyChangeListener mImageReplacedListener;
    private PropertyChangeListener mReloadCropImageListener;
    private PropertyChangeListener mResetCropAreaListener;

    /**
     * True while this class itself writes to the binding, representations or panels, so the
     * representation "crop" listener returns early instead of writing the change back.
     */
    private boolean mIgnoreEvents;
    /**
     * Shared by every crop panel; dispose discards all of its edits.
     */
    private DefaultUndoManager mUndoManager;

    public SoftCropPropertyEditorUI(JSONPropertyBinding pBinding,
                                    ImagePropertyBinding pImageBinding) {
        Validate.notNull(pBinding, "Binding may not be null");
        Validate.notNull(pImageBinding, "ImageBinding may not be null");

        mBinding = pBinding;
        mImageBinding = pImageBinding;
        SwingHelper.initialize(this);
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    @Override
    public void dispose() {
        ImageEdit imageEdit = mImageBinding.getImageEdit();
        imageEdit.removePropertyChangeListener("cropMask",
                                               mResetCropAreaListener);
        imageEdit.removePropertyChangeListener("rotation",
                                               mResetCropAreaListener);
        imageEdit.removePropertyChangeListener("brightness",
                                               mReloadCropImageListener);
        imageEdit.removePropertyChangeListener("sharpness",
                                               mReloadCropImageListener);
        imageEdit.removePropertyChangeListener("contrast",
                                               mReloadCropImageListener);

        mImageBinding.removePropertyChangeListener("value",
                                                   mImageReplacedListener);
        mImageBinding.removePropertyChangeListener("displayImage",
                                                   mReloadCropImageListener);

        mBinding.removePropertyChangeListener("value",
                                              mBindingListener);
        mBinding.removePropertyChangeListener("readOnly",
                                              mReadOnlyListener);
        // Needs initComponents to have run, or mUndoManager is still null.
        mUndoManager.discardAllEdits();
    }

    public void initModels() {
        mRepresentations.addAll(new ImageRepresentationCreator().getRepresentations(getPropertyDescriptor()));
    }

    public void initCommands() {
        // Nothing to do
    }

    public void initComponents() {
        mRoot = new ScrollableArea(null);
        // A fresh Object is passed as the key, so this manager is not looked up through the
        // binding's context the way resetCropArea's manager is.
        mUndoManager = DefaultUndoManager.getDefaultUndoManager(new Object());
        for (Representation representation : mRepresentations) {
            mCropUIs.add(new CropMaskWithLabelUI(representation, mUndoManager));
        }
    }

    public void initListeners() {
        mResetCropAreaListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                resetCropArea();
            }
        };

        mReloadCropImageListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                reloadCropImages();
            }
        };

        mImageReplacedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // Resets only if isModifiedByOtherThan(null) reports a change, or the new value is
                // a Link while the binding's state is a modification; any other replacement keeps
                // the crops.
                if (mImageBinding.isModifiedByOtherThan(null) || (pEvent.getNewValue() instanceof Link && mImageBinding.getState()
                                                                                                                        .isModification())) {
                    resetCropArea();
                }
            }
        };

        ImageEdit imageEdit = mImageBinding.getImageEdit();
        imageEdit.addPropertyChangeListener("cropMask",
                                            mResetCropAreaListener);
        imageEdit.addPropertyChangeListener("rotation",
                                            mResetCropAreaListener);
        imageEdit.addPropertyChangeListener("brightness",
                                            mReloadCropImageListener);
        imageEdit.addPropertyChangeListener("sharpness",
                                            mReloadCropImageListener);
        imageEdit.addPropertyChangeListener("contrast",
                                            mReloadCropImageListener);

        mImageBinding.addPropertyChangeListener("displayImage",
                                                mReloadCropImageListener);
        mImageBinding.addPropertyChangeListener("value",
                                                mImageReplacedListener);

        for (final Representation representation : mRepresentations) {
            representation.addPropertyChangeListener("crop", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent pEvent) {
                    if (mIgnoreEvents) {
                        return;
                    }

                    // Copies the current map, replaces only this representation's entry and sets
                    // the whole map, so other crops survive; e.g. {a: A, b: B} with "b" changed
                    // becomes {a: A, b: B2}. A null value starts from an empty map.
                    try {
                        mIgnoreEvents = true;
                        JSONMap value = mBinding.getValue();
                        Map<String, Object> newValue = new HashMap<String, Object>();
                        if (value != null) {
                            newValue.putAll(value);
                        }
                        newValue.put(representation.getName(),
                                     representation.asMap());
                        mBinding.setValue(newValue);
                    } finally {
                        mIgnoreEvents = false;
                    }
                }
            });
        }

        mBindingListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // Runs even when mIgnoreEvents is already set, so changes made by this class also
                // reach the representations; the flag keeps their resulting "crop" events from
                // writing back.
                try {
                    mIgnoreEvents = true;
                    JSONMap value = (JSONMap) pEvent.getNewValue();

                    for (Representation representation : mRepresentations) {
                        String name = representation.getName();

                        // A null binding value syncs every representation with an empty map;
                        // otherwise it gets the sub-map under its name, which is null if that name
                        // is absent.
                        Map<String, Object> map = (value != null ? (Map<String, Object>) value.get(name) : Collections.<String, Object>emptyMap());

                        representation.sync(new Representation(name, map));
                    }
                } finally {
                    mIgnoreEvents = false;
                }
            }
        };
        mBinding.addPropertyChangeListener("value",
                                           mBindingListener);

        mReadOnlyListener = new PropertyChangeListener() {

            @Override public void propertyChange(PropertyChangeEvent evt) {
                syncEnabledState();
            }
        };
        mBinding.addPropertyChangeListener("readOnly",
                                           mReadOnlyListener);

        // Whenever anything sets a different background on the root, it is set back to
        // ImagePropertyEditorUI.BACKGROUND.
        mRoot.addPropertyChangeListener("background",
                                        new PropertyChangeListener() {

                                            @Override
                                            public void propertyChange(PropertyChangeEvent pEvent) {
                                                if (!ImagePropertyEditorUI.BACKGROUND.equals(pEvent.getNewValue())) {
                                                    mRoot.setBackground(ImagePropertyEditorUI.BACKGROUND);
                                                }
                                            }
                                        });
    }

    public void initLayout() {
        mRoot.setLayout(new WrappingFlowLayout(1, 20, 10));
        mRoot.setOpaque(true);
        mRoot.setBackground(ImagePropertyEditorUI.BACKGROUND);

        for (CropMaskWithLabelUI cropUI : mCropUIs) {
            mRoot.add(cropUI);
        }
    }

    public void initState() {
        syncEnabledState();
    }

    private void reloadCropImages() {
        // Sets the flag so crop events fired while the images change are not written into the
        // binding.
        try {
            mIgnoreEvents = true;
            BufferedImage newImage = mImageBinding.getDisplayImage();
            for (CropMaskWithLabelUI cropUI : mCropUIs) {
                Dimension dim = new Dimension(mImageBinding.getWidth(),
                                              mImageBinding.getHeight());
                // Every panel gets the same display image and the binding's width and height.
                cropUI.setImage(newImage, dim);
            }
        } finally {
            mIgnoreEvents = false;
        }
    }

    private void resetCropArea() {
        // A read-only binding keeps its crops and gets no undo entry.
        if (mBinding.isReadOnly()) {
            return;
        }
        try {
            mIgnoreEvents = true;
            // With no stored value, setting null would fire no change, so each representation is
            // cleared directly and the method returns before touching undo history.
            if (mBinding.getValue() == null) {
                for (Representation representation : mRepresentations) {
                    representation.setCrop(null);
                }
                return;
            }
            // Through mBindingListener this syncs every representation with an empty map.
            mBinding.setValue(null);
        } finally {
            mIgnoreEvents = false;
        }

        // Takes the latest edit off the context's undo manager and re-adds it wrapped, so the next
        // edit added merges with it into a single undo step. Skipped during undo or redo to keep
        // history intact.
        DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mBinding.getContext());
        if (!undoManager.isUndoingOrRedoing()) {
            UndoableEdit lastEdit = undoManager.getAndRemoveLastEdit();
            CoalescingUndoableEdit edit = new CoalescingUndoableEdit(lastEdit);
            undoManager.addEdit(edit);
        }
    }

    private void syncEnabledState() {
        for (CropMaskWithLabelUI cropUI : mCropUIs) {
            cropUI.setEnabled(!mBinding.isReadOnly());
        }
    }

    @Override
    public JComponent getRootComponent() {
        return mRoot;
    }

    /**
     * Starts in progress; the first addEdit records the wrapped edit, then the offered one, and
     * ends, so both undo together. Later offers return false, and replaceEdit returns false so it
     * never swallows an earlier edit.
     */
    private static class CoalescingUndoableEdit extends CompoundEdit {

        private final UndoableEdit mTheEdit;

        public CoalescingUndoableEdit(UndoableEdit pEdit) {
            mTheEdit = pEdit;
        }

        @Override
        public boolean addEdit(UndoableEdit pAnEdit) {
            if (isInProgress()) {
                // The wrapped edit is stored first; CompoundEdit undoes in reverse, so the offered
                // edit is undone before it.
                super.addEdit(mTheEdit);
                super.addEdit(pAnEdit);
                end();
                return true;
            }
            return false;
        }

        @Override
        public boolean replaceEdit(UndoableEdit pAnEdit) {
            return false;
        }
    }
}
