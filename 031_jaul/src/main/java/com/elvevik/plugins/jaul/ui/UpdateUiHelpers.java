/*
 * Shows a phase as a Bootstrap badge with its enum name as text: STABLE gets bg-success, EA gets
 * bg-warning, and every other phase gets bg-dark.
 */
package com.elvevik.plugins.jaul.ui;

import com.sshtools.jaul.Phase;

import org.jsoup.nodes.Element;

public class UpdateUiHelpers {
    public static void setStyleForPhase(Element phaseEl, Phase phase) {
		
		phaseEl.text(phase.name());
		
		switch(phase) {
		case STABLE:
			phaseEl.addClass("badge").addClass("bg-success");
			break;
		case EA:
			phaseEl.addClass("badge").addClass("bg-warning");
			break;
		default:
			phaseEl.addClass("badge").addClass("bg-dark");
			break;
		}
	}
}
