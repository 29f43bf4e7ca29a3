/*
 * Raises a dashboard alert about the system certificate from CertificateService, chosen by whole
 * days left until its notAfter date. Fewer than 1 day gives an undismissable error, fewer than 11
 * gives an undismissable error with a countdown, and up to 31 gives a warning that is dismissable
 * until restart. Beyond that, an alert is raised only while the default certificate is in use.
 * Every alert offers a fix action that leads to the certificate setup wizard.
 */
package com.elvevik.plugins.certificates;

import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.utils.BootstrapComponents;
import com.elvevik.utils.Utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateMonitor implements Monitor {

	@Autowired
	private CertificateService certificateService;

	@Override
	public Optional<Alert> query() {
		
		Date notAfter = certificateService.systemCertificate().getNotAfter();
		
		var expires = LocalDateTime.ofInstant(notAfter.toInstant(), ZoneId.systemDefault());
		var now = LocalDateTime.now();
		// DAYS.between counts only whole days and turns negative once the date has passed; for
		// example, 40 hours left gives 1, which lands in the under-11 branch.
		var period = ChronoUnit.DAYS.between(now, expires);
		// The fix action signals navigation to the wizard by throwing UriRedirect rather than
		// returning a value.
		var bldr = new Alert.Builder().bundle("certificate").action("alert.certificate.fix", "fa-wrench", () -> {
			throw new UriRedirect("/app/ui/wizards/certificateSetup");
		}, "btn-success");

		// Branches are checked in ascending order, so each one only sees periods the earlier ones
		// rejected.
		if (period < 1) {
			/* Expired */
			bldr.type(AlertType.ERROR).resourceKey("alert.certificateExpired").dismission(Alert.Dismission.NEVER)
					.contentArguments(Utils.formatDate(notAfter));
		} else if (period < 11) {
			/* Expiring Very Soon */
			bldr.type(AlertType.ERROR).resourceKey("alert.certificateExpirySoon").dismission(Alert.Dismission.NEVER)
					.contentArguments(period, Utils.formatDate(notAfter));
		} else if (period <= 31) {
			/* Expiring Soon */
			bldr.type(AlertType.WARNING).resourceKey("alert.certificateExpiring").dismission(Alert.Dismission.RESTART)
					.contentArguments(period, Utils.formatDate(notAfter));
		} else {
			/* Not expiring any time soon, but still a default certificate */
			if (certificateService.isDefaultCertificate()) {
				bldr.type(AlertType.WARNING).dismission(Alert.Dismission.RESTART)
					.resourceKey("alert.defaultCertificate");
				
			} else {
				// A long-lived certificate that is not the default one needs no alert.
				return Optional.empty(); 
			}
		}

		/* Add the progress of the certificate */
		if (period > -1 && period <= 31) {
			// Bar maximum is 31 days with the remaining days as its value; for example, 20 days
			// shows 20 of 31 in warning colour, 5 days in danger colour, and a negative period
			// gets no bar.
			bldr.accessory(BootstrapComponents.progressBar(31L, (int) period, period < 11 ? "danger" : "warning"));
		}

		return Optional.of(bldr.build());
	}

}
