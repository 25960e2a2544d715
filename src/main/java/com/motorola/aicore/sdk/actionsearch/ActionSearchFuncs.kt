package com.motorola.aicore.sdk.actionsearch

/**
 * The action-search commands; [cmd] is the request name, and the status of the replies that
 * answer the last two.
 */
enum class ActionSearchFuncs(val cmd: String) {
    CMD_FDA("fda"),
    CMD_NEXT_MOVE("next_move"),
    CMD_GET_OUTPUT_BY_RESULT("get_output_by_result"),
    CMD_CHOOSE_FROM_LIST("choose_from_list"),
    CMD_ACTIONS_TRANSLATE("actions_translate"),
}
