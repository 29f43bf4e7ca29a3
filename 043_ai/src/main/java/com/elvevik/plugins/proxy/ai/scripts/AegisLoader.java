package com.elvevik.plugins.proxy.ai.scripts;

import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AegisLoader {

  /**
   * Parses a raw YAML string into an AegisExecutionPlan object.
   *
   * @param yamlContent The raw YAML string containing the execution plan.
   * @return AegisExecutionPlan The mapped Java object.
   * @throws Exception If the YAML is malformed or cannot be mapped to the plan.
   */
  public AegisExecutionPlan loadPlan(String yamlContent) throws Exception {

    // snakeyaml stuff to prevent yaml "bombs"
    LoaderOptions loaderOptions = new LoaderOptions();
    loaderOptions.setMaxAliasesForCollections(50);
    loaderOptions.setNestingDepthLimit(10);

    Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
    Object rawData = yaml.load(yamlContent);
    YAMLMapper yamlMapper =
        YAMLMapper.builder()
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .build();
    return yamlMapper.convertValue(rawData, AegisExecutionPlan.class);
  }
}
