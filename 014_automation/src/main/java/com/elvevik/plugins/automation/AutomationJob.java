/*
 * Scheduled tenant task that runs one stored automation, looked up by its UUID. It first moves the
 * caller's inputs into the "param:0:<variable>" namespace. It then runs each task in turn: any
 * text field whose whole value is a single ${kind:n:name} placeholder is replaced from the map,
 * the task runs through the implementation class named in its TaskDefinition, and the text fields
 * of its result are written back as "result:<index>:<field>". This is how later tasks read earlier
 * results. The first failure stops the run, and start and finish are reported to the feedback
 * service under this job's execution id.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.tasks.FeedbackService;
import com.elvevik.api.tasks.FeedbackStatus;
import com.elvevik.api.tasks.Task;
import com.elvevik.api.tasks.TaskImpl;
import com.elvevik.api.template.TaskDefinition;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.automation.params.StringParameter;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(affinity = Affinity.THIS)
public class AutomationJob implements TenantTask {

	private static final long serialVersionUID = 4732181187076518784L;

	private static final Logger log = LoggerFactory.getLogger(AutomationJob.class);
	
	String uuid;
	String executionId;
	Map<String,String> inputParameters;
	/**
	 * Matches a complete ${word:digits:word} placeholder. The named group "key" holds the part
	 * inside the braces, so ${result:2:output} gives result:2:output, the same form the map keys
	 * are written in.
	 */
	private static final Pattern PARAM_REGEX = Pattern.compile("\\$\\{(?<key>(\\w+):(\\d+):(\\w+))\\}");

	@Autowired
	private TenantAwareObjectDatabase<Automation> automationDatabase;
	
	@Autowired
	private TemplateService templateService;

	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private FeedbackService feedbackService;

	public AutomationJob(String uuid, Map<String,String> inputParameters) {
		this.uuid = uuid;
		this.inputParameters = inputParameters;
		// Each job instance gets a new random id, and all of its feedback messages are sent under
		// it. getExecutionId lets the caller learn it.
		this.executionId = UUID.randomUUID().toString();
	}
	
	public String getExecutionId() {
		return executionId;
	}

	@Override
	public void execute() throws Exception {

		var automation = automationDatabase.get(uuid, Automation.class);
		Throwable lastError = null;

		// Populate the input parameters
		for(var param : automation.getParameters()) {
		    if(param instanceof StringParameter stringParameter) {
		        // The raw entry is removed and put back under the param:0: prefix, so a supplied
		        // name=x becomes param:0:name=x. A missing value falls back to the parameter's
		        // default. Input keys that match no StringParameter keep their raw names. This
		        // requires a mutable map.
		        String value = inputParameters.remove(stringParameter.getVariable());
		        if(Objects.nonNull(value)) {
		        	inputParameters.put(String.format("param:0:%s", stringParameter.getVariable()), value);
		        } else {
		        	inputParameters.put(String.format("param:0:%s", stringParameter.getVariable()), stringParameter.getDefaultValue());
		        }
		    }
		}

		if(log.isInfoEnabled()) {
			log.info("Starting Automation {}", automation.getName());
		}
		    
		/**
		 * Execute the tasks, stopping at the first error
		 */
		feedbackService.automationStarted(executionId, "automations", "automation.started", automation.getName()); 
		try {
		    // Task indexes start at 1, so result keys never share the param:0 prefix.
		    int idx = 1;
		    for (var task : automation.getTasks()) {
		        // A NoopTask ends the chain, and no task after it runs.
		        if (task instanceof NoopTask) {
		            break;
		        }

		        // Placeholders are resolved on the generic object form. The converted object, not
		        // the task taken from the list, is what executeTask receives.
		        var obj = objectService.toAbstractObject(task);
		        processParameters(obj, inputParameters, idx);
		        var converted = (Task) objectService.toUUIDDocument(obj);
		        
		        var def = task.getClass().getAnnotation(TaskDefinition.class);
		        // A new implementation instance is built and autowired for every task. This
		        // requires a TaskDefinition on the task class and a public no-argument constructor
		        // on its impl class.
		        TaskImpl<? extends Task> impl = (TaskImpl) ApplicationServiceImpl.getInstance().autowire(def.impl().getConstructor().newInstance());
		        var result = impl.executeTask(converted, executionId);
		        
		        // An unsuccessful result becomes an exception, so it takes the same path as a
		        // thrown error.
		        if(!result.isSuccess()) {
		            throw new IllegalStateException(result.getError());
		        }
		        
		        // Store the results as parameters
		        processResult(objectService.toAbstractObject(result), inputParameters, idx);
		        idx++;
		    }
		} catch (Throwable t) {
		    // Catching Throwable ends the loop at the first failure and keeps the error for the
		    // finish report, instead of letting execute throw.
		    lastError = t;
		}
		
		if(log.isInfoEnabled()) {
			log.info("Automation finished " + (lastError == null ? "successfully" : "with errors"));
		}
		if(lastError != null) {
			log.error("Automation {} finished with errors", automation.getName(), lastError);
			feedbackService.automationFinished(executionId, FeedbackStatus.ERROR, "automations", "captured.error", lastError.getMessage());
		}
		else {
			log.info("Automation {} finished successfully", automation.getName());
			feedbackService.automationFinished(executionId, FeedbackStatus.SUCCESS, "automations", "job.completed", automation.getName());
		}
	}

	/**
	 * Walks the result template's fields and recurses into embedded children with the same idx, so
	 * nested text fields are flattened under one index. A null text value is stored as an empty
	 * string, so its placeholder still resolves. If a child repeats a field name, the later put
	 * overwrites the earlier value.
	 */
	private void processResult(AbstractObject obj, Map<String, String> inputParameters, int idx) {
		var template = templateService.get(obj.getResourceKey());
		for(var field : template.getFields()) {
			switch(field.getFieldType()) {
			case TEXT:
			case TEXT_AREA:
			case PASSWORD:
				var v = obj.getValue(field);
				if(Objects.nonNull(v)) {
					inputParameters.put(String.format("result:%d:%s", idx, field.getResourceKey()), v.toString());
				}
				else {
					inputParameters.put(String.format("result:%d:%s", idx, field.getResourceKey()), "");
				}
				break;
			case OBJECT_EMBEDDED:
				processResult(obj.getChild(field), inputParameters, idx);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The input-side counterpart of processResult. A field is replaced only when its whole value
	 * is one placeholder; text that holds a placeholder among other words is left unchanged. A key
	 * missing from the map sets the field to null.
	 */
	private void processParameters(AbstractObject task, Map<String, String> inputParameters, int idx) {
	    var template = templateService.get(task.getResourceKey());

	    for (var field : template.getFields()) {
	        switch (field.getFieldType()) {
	            case TEXT:
	            case TEXT_AREA:
	            case PASSWORD:
	                String value = (String) task.getValue(field);
	                // Objects.toString turns a null field into "", which never matches, so empty
	                // fields stay untouched.
	                Matcher m = PARAM_REGEX.matcher(Objects.toString(value, ""));
	                if (m.matches()) {
	                    String key = m.group("key");
	                    value = inputParameters.get(key);
	                    task.setValue(field, value);
	                }
	                break;
	            case OBJECT_EMBEDDED:
	                AbstractObject child = task.getChild(field);
	                processParameters(child, inputParameters, idx);
	                break;
	          default:
                break;
	        }
	    }
	}

}
