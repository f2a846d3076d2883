/*
 * Callback that receives a rule's id, name, prompt, buzzer flag and list query, and supplies an
 * activity.
 */
package omd.android.db.tasks;

import android.app.Activity;

public interface RuleUpdater {

	void setRuleId(int ruleId);

	void setRuleName(String ruleName);

	void setRulePrompt(String rulePrompt);

	void setBuzzer(Boolean buzzer);

	void setRuleListQuery(String query);
	
	Activity getActivity();

}
