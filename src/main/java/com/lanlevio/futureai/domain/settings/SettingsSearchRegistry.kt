/*
 * Provides keyword search over settings: a fixed catalog of entries, each tied to a
 * SettingsSection, plus entries built per call from the caller's provider and model names. The
 * query is normalized once and matched as a substring against text built from each entry and its
 * section. Hits come back in catalog order, with static entries ahead of provider-derived ones.
 */
package com.lanlevio.futureai.domain.settings

object SettingsSearchRegistry {
    /**
     * Each call rebuilds the provider entries from the providers argument, so results follow
     * whatever list is passed and nothing is cached between calls.
     */
    fun search(
        query: String,
        providers: List<Pair<String, List<String>>> = emptyList(),
    ): List<SettingsSearchEntry> {
        // Kotlin's lowercase() is locale-invariant and is applied to both the needle and the
        // haystack, so matching ignores case. A blank or whitespace-only query returns nothing
        // rather than every entry.
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        // One entry per configured provider, plus one per distinct model of that provider.
        val dynamic = providers.flatMap { (name, models) ->
            listOf(SettingsSearchEntry(name, SettingsSection.PROVIDERS, listOf("服务商", "配置"))) +
                models.distinct().map {
                // Model titles take the form "name · model", so provider "A" with models ["m1",
                // "m1", "m2"] yields "A · m1" and "A · m2".
                SettingsSearchEntry(
                    "$name · $it",
                    SettingsSection.PROVIDERS,
                    listOf("模型"),
                )
            }
        }
        // The haystack includes the section title and description, so a query such as "外观" matches
        // every APPEARANCE entry even when the entry's own title does not. distinctBy keeps the
        // first hit per title and section. A provider entry whose title equals a catalog entry in
        // PROVIDERS is therefore dropped, as are repeats from two providers sharing a name.
        return (entries + dynamic)
            .filter { entry ->
                "${entry.title} ${entry.section.title} ${entry.section.description} ${entry.keywords.joinToString(" ")}"
                    .lowercase()
                    .contains(needle)
            }
            .distinctBy { it.title to it.section }
    }
    val entries: List<SettingsSearchEntry> = listOf(
        SettingsSearchEntry("本地个人档案", SettingsSection.ACCOUNT, listOf("昵称", "档案编号", "设备", "账号")),
        SettingsSearchEntry("应用版本与构建信息", SettingsSection.GENERAL, listOf("版本号", "versionCode", "复制")),
        SettingsSearchEntry("默认服务商与模型", SettingsSection.PROVIDERS, listOf("默认模型", "API Key", "读取模型")),
        SettingsSearchEntry("设置中心搜索与偏好重置", SettingsSection.GENERAL, listOf("重置", "搜索")),
        SettingsSearchEntry("语言和地区", SettingsSection.LANGUAGE_REGION, listOf("简体中文", "英文", "English", "language", "region", "locale", "时区")),
        SettingsSearchEntry("主题模式", SettingsSection.APPEARANCE, listOf("深色", "浅色", "跟随系统")),
        SettingsSearchEntry("字体大小", SettingsSection.APPEARANCE, listOf("字体比例", "字号")),
        SettingsSearchEntry("聊天间距与动画", SettingsSection.APPEARANCE, listOf("紧凑", "转场")),
        SettingsSearchEntry("新会话模型继承与显示", SettingsSection.CHAT, listOf("会话", "模型名称", "选模原因")),
        SettingsSearchEntry("聊天历史保留与清理", SettingsSection.CHAT, listOf("消息", "历史", "删除")),
        SettingsSearchEntry("流式生成、取消与重试", SettingsSection.CHAT, listOf("SSE", "重新生成")),
        SettingsSearchEntry("添加、编辑与测试服务商", SettingsSection.PROVIDERS, listOf("连接测试", "OpenAI-compatible")),
        SettingsSearchEntry("服务商密钥与模型管理", SettingsSection.PROVIDERS, listOf("API Key", "模型列表")),
        SettingsSearchEntry("自动选模与任务分类", SettingsSection.MODEL_ROUTING, listOf("模型", "编程", "推理", "长文本", "能力")),
        SettingsSearchEntry("失败回退与跨服务商授权", SettingsSection.MODEL_ROUTING, listOf("重试", "权限", "隐私")),
        SettingsSearchEntry("Verified Task Engine", SettingsSection.TASKS,
            listOf("任务模式", "授权", "步骤上限", "超时", "重试", "历史")),
        SettingsSearchEntry("Token 用量与费用估算", SettingsSection.USAGE, listOf("请求", "成本", "USD")),
        SettingsSearchEntry("用量时间范围与价格", SettingsSection.USAGE, listOf("7 天", "30 天", "模型价格")),
        SettingsSearchEntry("图片与文档附件限制", SettingsSection.ATTACHMENTS, listOf("文件", "10 MB", "DOCX", "PDF")),
        SettingsSearchEntry("附件临时缓存清理", SettingsSection.ATTACHMENTS, listOf("缓存")),
        SettingsSearchEntry("系统语音输入与权限", SettingsSection.VOICE, listOf("识别", "麦克风")),
        SettingsSearchEntry("文字转语音与引擎", SettingsSection.VOICE, listOf("TTS", "朗读")),
        SettingsSearchEntry("启动更新检查", SettingsSection.UPDATES, listOf("自动检查")),
        SettingsSearchEntry("更新下载、校验与安装", SettingsSection.UPDATES, listOf("APK", "SHA-256", "授权")),
        SettingsSearchEntry("API Key 加密与隐私", SettingsSection.SECURITY, listOf("Android Keystore", "AES-GCM")),
        SettingsSearchEntry("脱敏诊断信息", SettingsSection.SECURITY, listOf("日志", "复制")),
        SettingsSearchEntry("会话数据与缓存大小", SettingsSection.STORAGE, listOf("存储")),
        SettingsSearchEntry("数据迁移与导出", SettingsSection.STORAGE, listOf("配置", "聊天文本")),
        SettingsSearchEntry("应用诊断与 GitHub", SettingsSection.DIAGNOSTICS, listOf("错误", "项目仓库", "许可证")),
    )
}
