/*
 * Stand-in for the host platform: the base of conversion plug-ins. The host hands in the source
 * type and the rule (initialize), then calls the hooks in order: afterBuildQueryParemeter, field
 * mapping, afterFieldMapping, afterConvert. The hooks are empty here.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;
    private ConvertRuleElement rule;

    public void initialize(MainEntityType srcMainType, ConvertRuleElement rule) {
        this.srcMainType = srcMainType;
        this.rule = rule;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
