package com.ixrovik.presencepro.helpers;

import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.List;

/**
 * <p>
 * Helper class with static methods to get parameters for a rule
 * </p>
 */
public class RuleParameterUtils {

    /**
     * Checks whether or not a rule has parameters
     * @param parameters <code>List</code> of rule parameters
     * @return <code>true</code> if the rule has parameters, <code>false</code> otherwise.
     */
    public static boolean hasParameters(List<PPRuleParameterModel> parameters){
        return (parameters != null && parameters.size() != 0);
    }

    /**
     * Gets the device id parameter from a rule, if it has one
     * @param parameters <code>List</code> of parameters from a rule
     * @return <code>String</code> containing the device id, or an empty <code>String</code> if no parameter was found
     */
    public static String getDeviceId(List<PPRuleParameterModel> parameters){
        // Returns the value of the first parameter with category 5, and any later ones are
        // ignored. A null element throws.
        if(parameters != null){
            for(PPRuleParameterModel parameter : parameters){
                if(parameter.getCategory() == 5)
                    return parameter.getValue();
            }
        }

        return "";
    }

    /**
     * Gets the name of a device from the parameters of a rule phrase
     * @param parameters <code>List</code> of parameters from a rule
     * @param deviceId   <code>String</code> device id to find the name for
     * @return <code>String</code> containing the device name, or an empty <code>String</code> if no match was found
     */
    public static String getDeviceName(List<PPRulePhraseParameterModel> parameters, String deviceId){
        // Returns the name of the first value whose id equals deviceId, searched across every
        // category-5 parameter in order. A null deviceId never matches and yields "". A value with
        // a null id throws.
        if(parameters != null){
            for(PPRulePhraseParameterModel parameter : parameters){
                if(parameter.getCategory() == 5){
                    List<PPRulePhraseValuesModel> values = parameter.getValues();
                    // Parameters with no values are skipped instead of ending the search.
                    if(values != null && values.size() > 0 ){
                        for(PPRulePhraseValuesModel value : values){
                            if(value.getId().equals(deviceId))
                                return value.getName();
                        }
                    }
                }
            }
        }

        return "";
    }
}
