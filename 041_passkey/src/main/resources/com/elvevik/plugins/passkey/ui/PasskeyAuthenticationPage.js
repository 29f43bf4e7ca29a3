document.getElementById('passkeyForm').addEventListener('submit', async function(event) {
	if (this.assertionResponse.value) {
		return;
	}
	event.preventDefault();
	var options = JSON.parse(document.getElementById('passkey-data').dataset.options).publicKey;
	var credential = await navigator.credentials.get({ publicKey: PublicKeyCredential.parseRequestOptionsFromJSON(options) });
	this.assertionResponse.value = JSON.stringify(credential.toJSON());
	this.submit();
});
