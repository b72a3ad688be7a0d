package com.drasatia.domain;

/**
 * A parsed MIME type that knows wildcards ({@code image/*}) and parameters.
 */
public class MIMEType {

    public static final MIMEType ALL = valueOf("*/*");
    public static final MIMEType IMAGE_ALL = valueOf("image/*");
    public static final MIMEType TEXT_ALL = valueOf("text/*");

    private final org.codehaus.httpcache4j.MIMEType mType;

    private MIMEType(org.codehaus.httpcache4j.MIMEType pType) {
        mType = pType;
    }

    public static MIMEType valueOf(String pMIMEType) {
        return new MIMEType(org.codehaus.httpcache4j.MIMEType.valueOf(pMIMEType));
    }

    /**
     * @return whether this type, which may hold wildcards, covers the given one.
     */
    public boolean includes(MIMEType pOther) {
        // includes dereferences its argument, so it must not be null.
        return mType.includes(pOther.mType);
    }

    /**
     * @param pIncludeParameters whether the parameters ({@code ;type=entry}) must be equal too.
     */
    public boolean equals(MIMEType pOther, boolean pIncludeParameters) {
        // A null other is never equal here.
        return pOther != null && mType.equals(pOther.mType, pIncludeParameters);
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public boolean equals(Object pOther) {
        // Compares through the wrapped type's own equals, and hashCode uses the same wrapped type,
        // so both agree.
        return pOther instanceof MIMEType && mType.equals(((MIMEType) pOther).mType);
    }

    @Override
    public int hashCode() {
        return mType.hashCode();
    }

    @Override
    public String toString() {
        return mType.toString();
    }
}
