<#-- The page around every maintenance view, with the general errors of the request. -->
<#macro page title refresh="">
<!DOCTYPE html>
<html lang="en">
<head>
  <meta charset="UTF-8">
  <title>${title} | Zalvono maintenance</title>
  <#if refresh?has_content><meta http-equiv="refresh" content="${refresh}"></#if>
</head>
<body>
  <h1>${title}</h1>
  <#list generalErrors as error><p class="error">${error}</p></#list>
  <#nested>
</body>
</html>
</#macro>

<#macro field name label value type="text">
  <p>
    <label>${label} <input type="${type}" name="${name}" value="${value}"></label>
    <#list fieldErrors[name]![] as error><span class="error">${error}</span></#list>
  </p>
</#macro>
