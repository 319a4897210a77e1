/*
 * Shows one row per enabled SIP account with its new and saved voicemail counts and a button that
 * dials that account's voicemail. populate rebuilds all rows from scratch. It runs on create, on
 * every emission of the message-count observable while the screen is started, and on each
 * VM_STATUS_UPDATED presenter event. The presenter event subscription follows start and stop, the
 * count subscription is held in mStartStopDisposables, and the presenter is destroyed together
 * with the screen.
 */
package com.lanvino.voip.ui.call;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

@Layout(R.layout.voice_mail_screen)
public class VoiceMailScreen extends AbstractScreen<VoiceMailPresenter> {

    private static final String TAG = "VoiceMailScreen";
    /**
     * Holds the per-account rows; populate empties and refills it each time it runs.
     */
    @InjectView(R.id.voicemail_details_screen_llContainer)
    private LinearLayout mVoiceMailContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populate();
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        getPresenter().subscribe(this);

        // observeOn moves emissions to the main thread because populate changes views. Errors go
        // to CrashInDebug instead of breaking the stream.
        mStartStopDisposables.add(getPresenter()
                                    .getBadgeObservableWithInitialValue()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            mw -> populate(),
                                            ex -> CrashInDebug.with(TAG, ex)));

    }

    @Override
    public void onStop(boolean hide) {
        super.onStop(hide);
        // Stops presenter events from reaching this screen while it is stopped.
        getPresenter().unsubscribe();
    }

    @Override
    public void onDestroy(boolean forRecreate) {
        super.onDestroy(forRecreate);
        destroyPresenter();
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        if (VoiceMailPresenter.VoiceMailPresenterEvents.VM_STATUS_UPDATED == event.getType()) {
            populate();
        }
    }

    @Override
    public Class<? extends VoiceMailPresenter> getPresenterClass() {
        return VoiceMailPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tVoiceMail);
    }

    @Override
    public void onClick(View v) {
        // The button's tag is the account nickname set in populate. If no account matches the
        // nickname, the click does nothing. A non-null result from callVoiceMail is an error text
        // and is shown as a long toast.
        if (v.getId() == R.id.voicemail_details_bCallVoiceMail) {
            Object tag = v.getTag();
            if(tag instanceof String) {
                String nickName = (String)tag;
                Account acc = getPresenter().getAccount(nickName);
                if(acc != null) {
                    String error = getPresenter().callVoiceMail(acc);
                    if(error != null){
                        toastLong(error);
                    }
                }
            } else {
                Log.e(TAG, "View TAG is not of type VoiceMailHelper.");
            }
        }
        // The superclass handler runs for every click, the voicemail button included.
        super.onClick(v);
    }

    private void populate() {
        // Clearing first keeps repeated calls from stacking duplicate rows. When messages are
        // hidden, the container is left empty.
        mVoiceMailContainer.removeAllViews();
        if(getPresenter().areMessagesHidden()) return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (Account account : getPresenter().getAccountList()) {
            // Inflated with no parent, because the row is attached later with addView.
            LinearLayout baseView = (LinearLayout) inflater.inflate(R.layout.voice_mail_details_item, null);

            VoicemailDetailsScreenItemWrapper ww = new VoicemailDetailsScreenItemWrapper(baseView);
            ww.getAccountName().setText(account.getStr(EAccountSetting.AccountName));
            boolean hasVmNumber = (account.getStr(EAccountSetting.VMNumber) != null && !account.getStr(EAccountSetting.VMNumber).isEmpty());
            // Each row starts with primary text and no background. The highlight below is applied
            // only when the counts call for it.
            ww.getNewMessages().setTextColor(getActivity().getColor(R.color.textPrimaryColor));
            ww.getNewMessages().setBackgroundResource(0);

            // Counts are shown only if the account is registered, has MWI subscription enabled and
            // has a voicemail number. Otherwise both fields read "not available".
            if (account.getState() == ERegistrationState.Registered && account.getBool(EAccountSetting.MwiSubscription) && hasVmNumber) {
                // For example, NewVMCount 3 gives a white number on the circle. A value of 0 or
                // below keeps the plain style.
                if (account.getInt(EAccountSetting.NewVMCount) > 0) { // Highlight badge only if there are more than 0 unread messages
                    ww.getNewMessages().setBackgroundResource(R.drawable.tab_indicator_circle);
                    ww.getNewMessages().setTextColor(getActivity().getColor(R.color.white));
                }
                ww.getSavedMessagesLayout().setVisibility(View.VISIBLE);
                // When both counts are -1, the new-messages field shows the MwiWaitingMsg text
                // instead of a number and the saved row is hidden. The circle is added when that
                // text equals tYes, ignoring case.
                if (account.getInt(EAccountSetting.NewVMCount) == -1 &&
                        account.getInt(EAccountSetting.SavedVMCount) == -1) {
                    if (account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(getString(R.string.tYes)))
                        ww.getNewMessages().setBackgroundResource(R.drawable.tab_indicator_circle);
                    ww.getNewMessages().setText(account.getStr(EAccountSetting.MwiWaitingMsg));
                    ww.getSavedMessagesLayout().setVisibility(View.GONE);
                } else if (account.getInt(EAccountSetting.NewVMCount) == -2 &&
                        account.getInt(EAccountSetting.SavedVMCount) == -2) {
                    ww.getNewMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
                    ww.getSavedMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
                } else {
                    ww.getNewMessages().setText(String.valueOf(account.getInt(EAccountSetting.NewVMCount)));
                    ww.getSavedMessages().setText(String.valueOf(account.getInt(EAccountSetting.SavedVMCount)));
                }
            } else {
                ww.getNewMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
                ww.getSavedMessages().setText(getString(R.string.tVoiceMailDetailsNotAvailable));
            }

            ww.getNewMessagesLayout().invalidate();
            ww.getCallVoicemailButton().setOnClickListener(this);
            // onClick reads this nickname tag to find the account to dial.
            ww.getCallVoicemailButton().setTag(account.getNickname());
            // Uses the same empty-or-null test as hasVmNumber. Without a number the button is
            // disabled and tinted primary_light.
            boolean isVmNumberSet = !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));
            ww.getCallVoicemailButton().setEnabled(isVmNumberSet);

            int tintColorRes = isVmNumberSet ? R.color.textPrimaryColor : R.color.primary_light;
            int tintColor = getActivity().getColor(tintColorRes);
            ww.getCallVoicemailButton().setTextColor(tintColor);

            mVoiceMailContainer.addView(baseView);
        }
    }

    /**
     * Wraps one inflated row and looks up each child view lazily on first use. Each getter caches
     * its result, so repeated calls during populate cost one findViewById per view.
     */
    class VoicemailDetailsScreenItemWrapper {
        private View mBaseView;
        private LinearLayout mNewMessagesLayout;
        private LinearLayout mSavedMessagesLayout;
        private TextView mAccountName;
        private TextView mNewMessages;
        private TextView mSavedMessages;
        private Button mCallVoicemail;

        VoicemailDetailsScreenItemWrapper(View baseView) {
            mBaseView = baseView;
        }

        private TextView getAccountName() {
            if (mAccountName == null) {
                mAccountName = mBaseView.findViewById(R.id.voicemail_details_tvAccountName);
            }
            return mAccountName;
        }

        LinearLayout getNewMessagesLayout() {
            if (mNewMessagesLayout == null) {
                mNewMessagesLayout = mBaseView.findViewById(R.id.voicemail_details_llNewMessages);
            }
            return mNewMessagesLayout;
        }

        TextView getNewMessages() {
            if (mNewMessages == null) {
                mNewMessages = mBaseView.findViewById(R.id.voicemail_details_tvNewMessages);
            }
            return mNewMessages;
        }

        LinearLayout getSavedMessagesLayout() {
            if (mSavedMessagesLayout == null) {
                mSavedMessagesLayout = mBaseView.findViewById((R.id.voicemail_details_llSavedMessages));
            }
            return mSavedMessagesLayout;
        }

        TextView getSavedMessages() {
            if (mSavedMessages == null) {
                mSavedMessages = mBaseView.findViewById(R.id.voicemail_details_tvSavedMessages);
            }
            return mSavedMessages;
        }

        Button getCallVoicemailButton() {
            if (mCallVoicemail == null) {
                mCallVoicemail = mBaseView.findViewById(R.id.voicemail_details_bCallVoiceMail);
            }
            return mCallVoicemail;
        }
    }
}
