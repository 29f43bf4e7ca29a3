/*
 * A task type for the tests, registered through its definition annotations. Impl.executeTask
 * records each text in RUNS and returns a Result whose text is the input plus "!", which later
 * tasks read as ${result:n:text}. The text "fail" makes the result unsuccessful, with an error
 * message naming the text.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.tasks.Task;
import com.elvevik.api.tasks.TaskImpl;
import com.elvevik.api.tasks.TaskResult;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TaskDefinition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task type for the tests: its result is its text with "!" added; the text "fail" fails it.
 * Every text it is run with is kept in RUNS.
 */
@ObjectDefinition(resourceKey = "echoTask", bundle = "automationWizard")
@TaskDefinition(impl = EchoTask.Impl.class, result = EchoTask.Result.class)
public class EchoTask extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy-on-write list, so the test thread can read it while a running job adds to it.
	 */
	static final List<String> RUNS = new CopyOnWriteArrayList<>();

	@ObjectField(type = FieldType.TEXT)
	String text;

	EchoTask() {
	}

	EchoTask(String text) {
		this.text = text;
	}

	@ObjectDefinition(resourceKey = "echoResult")
	public static class Result extends TaskResult {

		private static final long serialVersionUID = 1L;

		@ObjectField(type = FieldType.TEXT)
		String text;
	}

	public static class Impl implements TaskImpl<EchoTask> {

		@Override
		public String getResourceKey() {
			return "echoTask";
		}

		@Override
		public String getBundle() {
			return "automationWizard";
		}

		@Override
		public String getIcon() {
			return "fa-bullhorn";
		}

		@Override
		public String getIconGroup() {
			return "fa-solid";
		}

		@Override
		public TaskResult executeTask(Task task, String executionId) {
			var text = ((EchoTask) task).text;
			RUNS.add(text);
			var result = new Result();
			// On failure the text still gets "!" appended, so the result text is "fail!". The
			// error reads "Echo refused fail", which AutomationTest expects word for word.
			if ("fail".equals(text)) {
				result.setSuccess(false);
				result.setError("Echo refused " + text);
			}
			result.text = text + "!";
			return result;
		}
	}
}
