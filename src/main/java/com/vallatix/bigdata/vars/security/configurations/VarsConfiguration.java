/*
 * Marks an empty Spring configuration class that declares no beans.
 */
package com.vallatix.bigdata.vars.security.configurations;

import org.springframework.context.annotation.Configuration;

@Configuration
public class VarsConfiguration {

}
