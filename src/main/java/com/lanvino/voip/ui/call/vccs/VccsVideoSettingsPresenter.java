/*
 * Thin presenter that forwards video layout writes and reads to the collaboration controller
 * obtained from BriaGraph and keeps no state. The layout is set as a VccsConference.VideoLayout
 * but read back as an int.
 */
package com.lanvino.voip.ui.call.vccs;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.counterpath.sdk.pb.VccsConference;

public class VccsVideoSettingsPresenter extends AbstractPresenter
{
	private CollaborationController getCollaborationController()
	{
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	public void setVideoLayout(VccsConference.VideoLayout videoLayout)
	{
		getCollaborationController().setVideoLayout(videoLayout);
	}

	public int getVideoLayout()
	{
		return getCollaborationController().getVideoLayout();
	}
}
