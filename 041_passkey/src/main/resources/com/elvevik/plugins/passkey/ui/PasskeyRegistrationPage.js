document.getElementById('loginForm').addEventListener('submit', async function(event) {
	if (this.registrationResponse.value) {
		return;
	}
	event.preventDefault();
	var options = JSON.parse(document.getElementById('passkey-data').dataset.options).publicKey;
	var credential = await navigator.credentials.create({ publicKey: PublicKeyCredential.parseCreationOptionsFromJSON(options) });
	this.registrationResponse.value = JSON.stringify(credential.toJSON());
	this.submit();
});
