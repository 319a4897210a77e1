package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The licence agreement page: shows the EULA of the raw resource and stores its acceptance.
 */
public class EulaPresenter extends AbstractPermissionPresenter {

    private String mEula;

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    /**
     * The text of the raw EULA resource.
     */
    @Override
    public String getDescription() {
        if (mEula == null) {
            try (InputStream in = getResources().openRawResource(R.raw.eula)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                mEula = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the EULA", e);
            }
        }
        return mEula;
    }

    @Override
    public String getLabelLeft() {
        return getString(R.string.tDecline);
    }

    @Override
    public String getLabelRight() {
        return getString(R.string.tAccept);
    }

    @Override
    public int getLogo() {
        return R.drawable.brand_logo;
    }

    /**
     * The EULA is HTML when its text is an HTML document.
     */
    public boolean requiresHtmlEula() {
        return getDescription().trim().startsWith("<");
    }

    /**
     * The HTML EULA is shown as formatted text, not in a web view.
     */
    public boolean requiresWebViewForEula() {
        return false;
    }

    public void storeEula() {
        BriaGraph.INSTANCE.getSettings().set(ESetting.EulaAccepted, true);
    }
}
