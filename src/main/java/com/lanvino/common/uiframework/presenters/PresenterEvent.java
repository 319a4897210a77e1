package com.lanvino.common.uiframework.presenters;

/**
 * An event fired by a presenter to its subscribed screen: its type and optional data.
 */
public final class PresenterEvent {

    private final IPresenterEventTypeEnum mType;
    private final Object mData;

    public PresenterEvent(IPresenterEventTypeEnum type, Object data) {
        mType = type;
        mData = data;
    }

    public IPresenterEventTypeEnum getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "PresenterEvent(type=" + mType + ", data=" + mData + ")";
    }
}
