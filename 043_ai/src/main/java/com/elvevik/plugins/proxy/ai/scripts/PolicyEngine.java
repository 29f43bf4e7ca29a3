/*
 * Checks shell commands against a YAML policy and escapes commands for the target shell. The
 * constructor loads the YAML with SafeConstructor, binds it to the public-field classes below
 * while ignoring unknown keys, indexes primitives by step_id and compiles filesystem paths into
 * glob matchers. validate accepts an exact step primitive outright. Otherwise every chained part
 * must start with a listed binary and name only glob-matched paths.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PolicyEngine {
  private final PolicyConfig config;
  private final Map<Integer, List<String>> primitivesByStep;
  private final List<PathMatcher> allowedPaths;

  /**
   * Consulted only on PowerShell, so ls is checked as Get-ChildItem.
   */
  private static final Map<String, String> PS_ALIASES = Map.of(
      "ls", "Get-ChildItem",
      "dir", "Get-ChildItem",
      "cat", "Get-Content",
      "type", "Get-Content",
      "rm", "Remove-Item",
      "del", "Remove-Item",
      "ps", "Get-Process",
      "echo", "Write-Output");

  public PolicyEngine(String yamlContent) {
    Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
    Object rawData = yaml.load(yamlContent);
    this.config = new YAMLMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .convertValue(rawData, PolicyConfig.class);

    // toMap throws IllegalStateException when two steps share a step_id.
    this.primitivesByStep = config.steps.stream()
        .collect(Collectors.toMap(s -> s.step_id, s -> s.allowed_primitives));

    this.allowedPaths = config.security_boundaries.filesystem.stream()
        .map(f -> FileSystems.getDefault().getPathMatcher("glob:" + f.path))
        .collect(Collectors.toList());
  }

  public boolean validate(int currentStep, String command) {

    if (command == null || command.isBlank()) {
      return false;
    }

    List<String> allowed = primitivesByStep.getOrDefault(currentStep, Collections.emptyList());
    // An exact match returns before the binary and path checks; an unknown step gives an empty
    // list.
    if (allowed.contains(command)) {
      return true;
    }

    String platform = config.metadata.platform.toUpperCase();

    // Bash example: echo $(whoami) && ls /tmp splits into echo, whoami) and ls /tmp. The
    // lookarounds keep 2>&1 and &> whole, but a lone & splits.
    String regex = platform.equals("POWERSHELL")
            ? "\\s*\\|\\s*|\\s*;\\s*|\\s*[\\r\\n]+\\s*"
            : "\\s*(?:\\|\\||&&|\\$\\(|[|;`\\r\\n]|(?<![<>&|])&(?![&>]))\\s*";

    String[] chainParts = command.split(regex);

    for (String part : chainParts) {
      String trimmed = part.trim();
      if (trimmed.isEmpty())
        continue;

      // Trailing parentheses are dropped, so whoami) from a $( split is checked as whoami.
      String binary = trimmed.split("\\s+")[0].replaceAll("\\)+$", "");

      if (!isBinaryAllowed(binary, platform)) {
        return false;
      }

      if (!validatePaths(trimmed)) {
        return false;
      }
    }

    return true;
  }

  private boolean isBinaryAllowed(String binary, String platform) {
    if ("POWERSHELL".equals(platform)) {
      // Translate common aliases to the official PowerShell Cmdlet name for validation
      String resolved = PS_ALIASES.getOrDefault(binary.toLowerCase(), binary);
      // PowerShell names match case-insensitively, while the Bash branch needs exact case.
      return config.security_boundaries.binaries.stream()
              .anyMatch(b -> b.equalsIgnoreCase(resolved));
    } else {
      // For Linux/Bash, we check the literal binary (e.g., "ls", "grep")
      return config.security_boundaries.binaries.contains(binary);
    }
  }

  public String sanitize(String command) {
    String platform = config.metadata.platform.toUpperCase();
    // Backticks are doubled first so backticks added for $ and quotes stay single; $x becomes `$x.
    if ("POWERSHELL".equals(platform)) {
      // PowerShell's primary escape character is the backtick (`)
      return command.replace("`", "``")
              .replace("$", "`$")
              .replace("\"", "`\"")
              .replace("'", "`'");
    } else {
      // Standard Bash escaping (using backslashes), including whitespace and parentheses
      return command.replaceAll("([\\\\&|;<>$\\s!()`'\"])", "\\\\$1");
    }
  }

  private boolean validatePaths(String part) {
    // This regex detects both POSIX (/...) and Windows (C:\...) style paths, and relative ones
    // (whole, e.g. ../etc, and a bare ..), which then match no absolute boundary
    Matcher matcher = Pattern.compile("([A-Za-z]:\\\\[\\w\\\\.*-]+|[\\w.*-]*/[\\w/.*-]+|(?<![\\w.*-])\\.\\.(?![\\w.*-]))")
        .matcher(part);

    while (matcher.find()) {
      try {
        // Normalizing means /tmp/../etc/passwd is tested as /etc/passwd; with no boundaries any
        // found path fails.
        Path targetPath = Paths.get(matcher.group()).normalize();

        boolean matchFound = allowedPaths.stream().anyMatch(m -> m.matches(targetPath));

        if (!matchFound) {
          return false;
        }
      } catch (InvalidPathException e) {
        return false;
      }
    }
    return true;
  }

  /**
   * Field names equal the YAML keys, so Jackson binds them without annotations.
   */
  public static class PolicyConfig {
    public Metadata metadata;
    public List<Step> steps;
    public SecurityBoundaries security_boundaries;
  }

  public static class Metadata {
    public String name;
    public String platform;
  }

  public static class Step {
    public int step_id;
    public List<String> allowed_primitives;
  }

  public static class SecurityBoundaries {
    public List<String> binaries;
    public List<FileSystemBoundary> filesystem;
  }

  public static class FileSystemBoundary {
    public String path;
  }
}
