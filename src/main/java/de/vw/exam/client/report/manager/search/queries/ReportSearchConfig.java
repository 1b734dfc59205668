package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.Collection;
import java.util.HashSet;

/**
 * Configuration of a {@link ReportNamedQuery} search, specifying limits for
 * time, name, description and the like.
 */
public class ReportSearchConfig {

  /**
   * Starts empty, and addValuations only adds to it. Every other field stays null until set, and
   * null means that filter is not applied.
   */
  private Collection<ValuationEnum> valuations = new HashSet<ValuationEnum>();
  private String searchStringName;
  private String searchStringDescription;
  private String searchStringModelConfig;
  private Long searchStringStartTime;
  private Long searchStringEndTime;
  private Integer limit;

  public Collection<ValuationEnum> getValuations() {
    return this.valuations;
  }

  public String getSearchStringName() {
    return this.searchStringName;
  }

  public String getSearchStringDescription() {
    return this.searchStringDescription;
  }

  public String getSearchStringModelConfig() {
    return this.searchStringModelConfig;
  }

  public Long getSearchStringStartTime() {
    return this.searchStringStartTime;
  }

  public Long getSearchStringEndTime() {
    return this.searchStringEndTime;
  }

  public Integer getLimit() {
    return this.limit;
  }

  /**
   * Adds to the existing valuations rather than replacing them, and returns this instance for
   * chaining.
   */
  public ReportSearchConfig addValuations(Collection<ValuationEnum> val) {
    valuations.addAll(val);
    return this;
  }

  /**
   * Sets the name limited search string.
   * 
   * @param name
   *          SQL-like search string
   * @return this instance
   */
  public ReportSearchConfig name(String name) {
    // The string is used unchanged as an ilike pattern, so wildcards such as % must be part of it.
    this.searchStringName = name;
    return this;
  }

  /**
   * Sets the description limited search string.
   * 
   * @param description
   *          SQL-like search string
   * @return this instance
   */
  public ReportSearchConfig description(String description) {
    this.searchStringDescription = description;
    return this;
  }

  /**
   * Sets the model configuration limited search string.
   * 
   * @param modelConfig
   *          SQL-like search string
   * @return this instance
   */
  public ReportSearchConfig modelConfig(String modelConfig) {
    this.searchStringModelConfig = modelConfig;
    return this;
  }

  /**
   * Sets the start time filter value.
   * 
   * @return this instance
   */
  public ReportSearchConfig startTime(Long startTime) {
    this.searchStringStartTime = startTime;
    return this;
  }

  /**
   * Sets the end time filter value.
   * 
   * @return this instance
   */
  public ReportSearchConfig endTime(Long endTime) {
    this.searchStringEndTime = endTime;
    return this;
  }

  /**
   * A null limit means no maximum. ReportNamedQuery applies the limit per search part and per
   * database.
   */
  public ReportSearchConfig limit(Integer lim) {
    this.limit = lim;
    return this;
  }

}
