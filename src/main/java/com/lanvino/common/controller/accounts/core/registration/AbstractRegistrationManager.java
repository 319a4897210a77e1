package com.lanvino.common.controller.accounts.core.registration;

import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Registers one account through its channels and reports the state of each channel and the
 * overall state (that of the account's main channel) to its listener.
 */
public abstract class AbstractRegistrationManager {

    /**
     * Names a registration channel of an account.
     */
    public static final class RegistrationChannelId {
        private final ERegistrationChannel mChannel;

        public RegistrationChannelId(ERegistrationChannel channel) {
            mChannel = channel;
        }

        public ERegistrationChannel getChannel() {
            return mChannel;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RegistrationChannelId && ((RegistrationChannelId) o).mChannel == mChannel;
        }

        @Override
        public int hashCode() {
            return mChannel.hashCode();
        }

        @Override
        public String toString() {
            return mChannel.name();
        }
    }

    /**
     * Told of the changes of the states; called on the thread that reports them (the SDK's).
     */
    public interface IListener {
        void onChannelStateChanged(RegistrationChannelId channel, IRegistrationChannelState state);

        void onStateChanged(ERegistrationState state);
    }

    private final Map<ERegistrationChannel, IRegistrationChannelState> mChannelStates =
            Collections.synchronizedMap(new EnumMap<>(ERegistrationChannel.class));
    private final Map<ERegistrationChannel, Map<ERegistrationChannelData, Object>> mChannelData =
            Collections.synchronizedMap(new EnumMap<>(ERegistrationChannel.class));
    private final IListener mListener;
    private volatile ERegistrationState mState = ERegistrationState.Unregistered;

    protected AbstractRegistrationManager(IListener listener) {
        mListener = listener;
    }

    /** Starts the registration (again, when it was stopped). */
    public abstract void register();

    /** Stops the registration; the channels stay, so register can start it again. */
    public abstract void unregister();

    /** Unregisters and releases the channels for good. */
    public abstract void destroy();

    public ERegistrationState getState() {
        return mState;
    }

    public boolean channelExists(ERegistrationChannel channel) {
        return mChannelStates.containsKey(channel);
    }

    /** The state of the channel; null when the account has no such channel. */
    public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
        return mChannelStates.get(channel);
    }

    /** The data of the channel; null when the account has no such channel. */
    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
        return mChannelData.get(channel);
    }

    protected void setChannelData(ERegistrationChannel channel, ERegistrationChannelData key, Object value) {
        Map<ERegistrationChannelData, Object> data = mChannelData.get(channel);
        if (data == null) {
            data = Collections.synchronizedMap(new EnumMap<>(ERegistrationChannelData.class));
            mChannelData.put(channel, data);
        }
        data.put(key, value);
    }

    /** Drops the channel, with its state and data. */
    protected void removeChannel(ERegistrationChannel channel) {
        mChannelStates.remove(channel);
        mChannelData.remove(channel);
    }

    /** Records the channel's new state and tells the listener. */
    protected void setChannelState(ERegistrationChannel channel, IRegistrationChannelState state) {
        mChannelStates.put(channel, state);
        mListener.onChannelStateChanged(new RegistrationChannelId(channel), state);
    }

    /** Records the new overall state and tells the listener when it changed. */
    protected void setState(ERegistrationState state) {
        if (mState != state) {
            mState = state;
            mListener.onStateChanged(state);
        }
    }
}
