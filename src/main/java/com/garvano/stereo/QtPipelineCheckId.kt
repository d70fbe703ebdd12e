/*
 * Function object that turns a QtPipeline.CheckResult into its id text.
 */
package com.garvano.stereo

internal object QtPipelineCheckId : (QtPipeline.CheckResult) -> CharSequence {
    override fun invoke(it: QtPipeline.CheckResult): CharSequence = it.id
}
