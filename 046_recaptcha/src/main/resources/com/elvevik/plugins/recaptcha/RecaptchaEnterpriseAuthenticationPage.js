document.getElementById('recaptchaForm').addEventListener('submit', function(event) {
	var body = document.body.dataset, form = this;
	if (body.type !== 'SCORE' || form['g-recaptcha-response'].value) {
		return;
	}
	event.preventDefault();
	grecaptcha.enterprise.ready(function() {
		grecaptcha.enterprise.execute(body.siteKey, { action: body.expectedAction }).then(function(token) {
			form['g-recaptcha-response'].value = token;
			form.submit();
		});
	});
});
