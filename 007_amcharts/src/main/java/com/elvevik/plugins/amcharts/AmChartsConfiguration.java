/*
 * Stored singleton settings object for charts. Its annotations register it as a singleton object
 * under resource key "charts", with one "style" view, and list it as a configuration item with a
 * chart icon. AmChartsBase loads it from the singleton database on each render and reads
 * chartTheme. The theme defaults to DEFAULT both in the field initializer and in the field
 * annotation.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(bundle = "charts",
        resourceKey = AmChartsConfiguration.RESOURCE_KEY,
        type = ObjectType.SINGLETON
)
@ObjectViews({
        @ObjectViewDefinition(
                value = AmChartsConfiguration.STYLE_VIEW,
                bundle = "charts"
        )
})
@ConfigurationItem(
        icon = "fa-chart-line-up"
)
@GenerateEventTemplates
public class AmChartsConfiguration extends SingletonUUIDEntity {

    private static final long serialVersionUID = -7608027441233694463L;

    public static final String RESOURCE_KEY = "charts";
    public static final String STYLE_VIEW = "style";

	// defaultValue must spell an AmChartsTheme constant name, here DEFAULT, to match the
	// initializer.
	@ObjectField(type = FieldType.ENUM, defaultValue = "DEFAULT", view = STYLE_VIEW, weight = 0)
    private AmChartsTheme chartTheme = AmChartsTheme.DEFAULT;

    @Override
    public String getResourceKey() {
        // Returns the same key the @ObjectDefinition annotation uses.
        return RESOURCE_KEY;
    }

	public AmChartsTheme getChartTheme() {
		return chartTheme;
	}

	public void setChartTheme(AmChartsTheme chartTheme) {
		this.chartTheme = chartTheme;
	}
}
