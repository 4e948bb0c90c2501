/*
 * Holds a fixed set of twelve chat prompt templates and the category labels used to group them.
 * Both lists are built once, when the object is first used, and are never changed. They are linked
 * only by matching strings. A template shows up under a label only if its category equals that
 * label exactly, character for character.
 */
package com.lanlevio.futureai.domain.chat

/**
 * 内置的只读提示词模板及其分类。
 */
object BuiltInPromptLibrary {
    /**
     * The first entry matches no template's category. Each of the other five entries matches one
     * or more templates in prompts. Writing, learning and work have three each, coding has two,
     * and life has one. For example, matching on 编程 gives code-review and code-explain.
     */
    val categories: List<String> = listOf("全部", "写作", "学习", "工作", "编程", "生活")

    /**
     * Each id is distinct and starts with a prefix for its category, and the list follows the
     * order of categories. The 【】 segments stay in prompt as written, since nothing here fills
     * them. A new template needs a category from categories other than the first.
     */
    val prompts: List<PromptTemplate> = listOf(
        PromptTemplate(
            id = "write-structure",
            title = "梳理文章结构",
            prompt = "请围绕【主题】设计一份清晰的文章大纲，列出核心观点、论据和段落顺序。",
            category = "写作",
        ),
        PromptTemplate(
            id = "write-polish",
            title = "润色一段文字",
            prompt = "请在保留原意和语气的前提下，润色下面这段文字，并简要说明主要修改：\n\n【粘贴文字】",
            category = "写作",
        ),
        PromptTemplate(
            id = "write-short",
            title = "压缩重点",
            prompt = "把下面内容压缩成易读的要点，保留关键事实、数字和行动项：\n\n【粘贴内容】",
            category = "写作",
        ),
        PromptTemplate(
            id = "learn-simple",
            title = "讲清一个概念",
            prompt = "请用直白的语言解释【概念】，先给一句话定义，再用一个日常例子说明，最后列出常见误解。",
            category = "学习",
        ),
        PromptTemplate(
            id = "learn-quiz",
            title = "生成自测题",
            prompt = "根据【主题或材料】设计 5 道由浅入深的自测题。先只给题目，等我作答后再逐题讲解。",
            category = "学习",
        ),
        PromptTemplate(
            id = "learn-compare",
            title = "比较两个方案",
            prompt = "请比较【方案 A】和【方案 B】，按适用场景、优势、限制、成本与主要风险整理，并给出有条件的建议。",
            category = "学习",
        ),
        PromptTemplate(
            id = "work-meeting",
            title = "整理会议记录",
            prompt = "请把下面记录整理为：结论、待办事项（负责人/期限若已提及）、未解决问题。不要补造缺失信息。\n\n【粘贴记录】",
            category = "工作",
        ),
        PromptTemplate(
            id = "work-plan",
            title = "拆解执行计划",
            prompt = "把【目标】拆成可执行步骤，标出依赖、预计产出和需要我确认的事项。信息不足时先列出假设。",
            category = "工作",
        ),
        PromptTemplate(
            id = "work-email",
            title = "起草工作邮件",
            prompt = "请为【收件人/场景】起草一封【语气】的邮件，目标是【目标】。控制篇幅，并保留需要我补充的字段。",
            category = "工作",
        ),
        PromptTemplate(
            id = "code-review",
            title = "审查代码",
            prompt = "请审查下面代码，优先指出正确性、安全性和边界条件问题。每项附上影响与最小修复建议；没有证据的问题不要猜测。\n\n【粘贴代码】",
            category = "编程",
        ),
        PromptTemplate(
            id = "code-explain",
            title = "解释代码逻辑",
            prompt = "请按执行顺序解释下面代码，指出输入、输出、关键状态变化和可能失败的边界情况。\n\n【粘贴代码】",
            category = "编程",
        ),
        PromptTemplate(
            id = "life-options",
            title = "规划几种选择",
            prompt = "我想完成【目标】，目前条件是【时间/预算/限制】。请给出 3 种可行方案，说明取舍，并列出开始前需要确认的问题。",
            category = "生活",
        ),
    )
}
