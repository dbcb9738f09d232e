package torvania;

import clojure.lang.AFunction;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * (aws-creds ak sk): the AWS credentials of the DynamoDB client.
 */
public final class transactor$aws_creds extends AFunction {
public Object invoke(Object ak, Object sk) {
	return new BasicAWSCredentials((String) ak, (String) sk);
}
}
