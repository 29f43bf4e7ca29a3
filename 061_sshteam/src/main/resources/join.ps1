# Joins this Windows server to the SSH certificate authority at the host given, so that its OpenSSH
# server trusts the user certificates the authority signs. Run as an administrator:
#   .\join.ps1 <host> [tag]
# Signs in as $env:SSHTEAM_USER with $env:SSHTEAM_PASSWORD (asked for where unset).
param([Parameter(Mandatory = $true)][string]$HostName, [string]$Tag)
$ErrorActionPreference = "Stop"
$Base = if ($env:SSHTEAM_URL) { $env:SSHTEAM_URL } else { "https://$HostName" }
$SshdDir = if ($env:SSHD_DIR) { $env:SSHD_DIR } else { "$env:ProgramData\ssh" }
$User = if ($env:SSHTEAM_USER) { $env:SSHTEAM_USER } else { Read-Host "Username" }
$Password = if ($env:SSHTEAM_PASSWORD) { $env:SSHTEAM_PASSWORD } else {
	[Runtime.InteropServices.Marshal]::PtrToStringAuto([Runtime.InteropServices.Marshal]::SecureStringToBSTR((Read-Host "Password" -AsSecureString)))
}

$Token = (Invoke-RestMethod -Method Post -Uri "$Base/oauth2/token" -Body @{
	grant_type = "password"; username = $User; password = $Password; scope = "sshteam-ca-authority"
}).access_token

$Fields = @(
	"hostname=" + [uri]::EscapeDataString([Net.Dns]::GetHostEntry("").HostName),
	"ipAddress=" + [uri]::EscapeDataString((Get-NetIPAddress -AddressFamily IPv4 | Where-Object { $_.IPAddress -ne "127.0.0.1" } | Select-Object -First 1).IPAddress),
	"name=" + [uri]::EscapeDataString($env:COMPUTERNAME),
	"port=22",
	"osFamily=Windows",
	"osVersion=" + [uri]::EscapeDataString([Environment]::OSVersion.VersionString)
)
foreach ($Key in Get-ChildItem "$SshdDir\ssh_host_*_key.pub") {
	$Fields += "fingerprint=" + [uri]::EscapeDataString((& ssh-keygen -lf $Key.FullName).Split(" ")[1])
}
if ($Tag) { $Fields += "tag=" + [uri]::EscapeDataString($Tag) }

$Keys = Invoke-RestMethod -Method Post -Uri "$Base/ssh/join" -Headers @{ Authorization = "Bearer $Token" } `
	-ContentType "application/x-www-form-urlencoded" -Body ($Fields -join "&")
Set-Content -Path "$SshdDir\sshteam_ca_keys.pub" -Value $Keys -Encoding ascii

$Config = "$SshdDir\sshd_config"
if (-not (Select-String -Path $Config -Pattern "^TrustedUserCAKeys" -Quiet)) {
	Add-Content -Path $Config -Value "TrustedUserCAKeys $SshdDir\sshteam_ca_keys.pub"
}
Restart-Service sshd
Write-Output "Joined $HostName"
